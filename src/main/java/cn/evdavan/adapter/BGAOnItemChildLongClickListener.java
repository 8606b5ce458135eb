package cn.evdavan.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 类描述：ListView和RecyclerView的Item内容中子控件长按监听器
 */
public interface BGAOnItemChildLongClickListener {
    /**
     * 当ListView 或 RecyclerView的Item内容中子控件被长按后回调该方法
     *
     * @param parent    Adapter所绑定的RecyclerView 或 ListView
     * @param clickedView 被点击的控件
     * @param position  第position个Item
     * @return 事件是否被消耗
     */
    boolean onItemChildLongClick(ViewGroup parent, View clickedView, int position);
}
