package cn.evdavan.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 类描述：ListView和RecyclerView的Item内容中子控件点击监听器
 */
public interface BGAOnItemChildClickListener {
    /**
     * 当ListView 或 RecyclerView的Item内容中子控件被点击后回调该方法
     *
     * @param parent    Adapter所绑定的RecyclerView 或 ListView
     * @param clickedView 被点击的控件
     * @param position  第position个Item
     */
    void onItemChildClick(ViewGroup parent, View clickedView, int position);
}
