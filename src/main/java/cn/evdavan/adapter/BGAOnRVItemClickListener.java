package cn.evdavan.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 类描述：BGARecyclerViewAdapter条目点击监听器
 */
public interface BGAOnRVItemClickListener {
    /**
     * 当RecyclerView某个Item被点击时回调该方法
     *
     * @param parent  Adapter所绑定的RecyclerView
     * @param itemView    按下的ItemView
     * @param position 被按下的item条目的位置
     */
    void onRVItemClick(ViewGroup parent, View itemView, int position);
}
