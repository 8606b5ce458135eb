package cn.evdavan.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 类描述：BGARecyclerViewAdapter条目长按监听器
 */
public interface BGAOnRVItemLongClickListener {
    /**
     * 当RecyclerView某个Item被长按后回调该方法
     *
     * @param parent Adapter所绑定的RecyclerView
     * @param itemView   被长按的ItemView
     * @param position   被长按的item条目位置
     * @return 当前点击是否被消费
     */
    boolean onRVItemLongClick(ViewGroup parent, View itemView, int position);
}
