package cn.evdavan.adapter;

import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * 类描述：Item 内容中子控件 CompoundButton（RadioButton、CheckedBox）的选中状态改变回调监听器
 */
public interface BGAOnItemChildCheckedChangeListener {
    /**
     * 当 Item 内容中子控件 CompoundButton（RadioButton、CheckedBox）的选中状态改变后回调该方法
     *
     * @param parent     Adapter 所绑定的 RecyclerView 或 ListView
     * @param checkedView 被点击的控件
     * @param position   第 position 个 Item
     * @param isChecked  CompoundButton（RadioButton、CheckedBox）的选中状态是否为选中状态
     */
    void onItemChildCheckedChanged(ViewGroup parent, CompoundButton checkedView, int position, boolean isChecked);
}
