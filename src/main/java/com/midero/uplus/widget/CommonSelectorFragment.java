/*
 * Builds a multi-row option picker in code: the first entry of each row of options is shown as a
 * fixed label in a left column, and the remaining entries as tappable items in a horizontally
 * scrolling strip on the right. onCreateView creates the three layouts, then, only when options is
 * non-empty, assembles them, builds the rows, applies the stored or default selection and fills
 * selectedValues. Every item view, label included, carries an ItemTag with its row and index;
 * onClick reads it, and selectItem moves the highlight and reports the selected values to the
 * listener.
 */
package com.midero.uplus.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：通用的多行选择器
 */


public class CommonSelectorFragment extends Fragment implements View.OnClickListener{
    /**
     * Used as the context for every view built in code; it is set in onCreate, which runs before
     * onCreateView.
     */
    private Activity activity;
    private LinearLayout rootLayout;
    private LinearLayout labelColumn,contentColumn;
    private LayoutInflater inflater;
    /**
     * One list per row; entry 0 is the row's label and entries from 1 on are its choices.
     */
    private List<List<String>> options;
    /**
     * Parallel to options: itemViews.get(i).get(j) is the view for options.get(i).get(j), with the
     * label at 0, so one column index addresses both.
     */
    private List<List<View>> itemViews;
    private OnSelectionChangedListener listener;
    private String[] selectedValues;
    private int[] selectedIndexes;
    private int itemLimit=11;
    private int columnCount=3;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater=inflater;
        createRootLayout();
        createLabelColumn();
        createContentColumn();
        // With no options the fragment returns an empty root: the columns are never attached and
        // itemViews stays null, so highlightItem ignores any call.
        if(options!=null&&!options.isEmpty()){
            assembleLayout();
            buildColumns();
            initSelection();
            updateSelectedValues();
        }
        return rootLayout;
    }


    private void updateSelectedValues() {
        if(options!=null||options.isEmpty()){
            if(selectedValues==null){
                selectedValues=new String[options.size()];
            }
            for(int i=0;i<options.size();i++){
                // Each row's value is its option at the selected index; selectedIndexes must
                // already hold one entry per row, which initSelection ensures by running first.
                selectedValues[i]=options.get(i).get(selectedIndexes[i]);
            }
        }
    }

    /**
     * 初始化选择状态
     */
    private void initSelection() {
        // Indexes set before the view is built are kept; otherwise every row starts at index 0,
        // its label entry.
        if(selectedIndexes==null){
            selectedIndexes=new int[options.size()];
            for(int i=0;i<options.size()-1;i++){
                selectedIndexes[i]=0;
            }
        }
        for(int i=0;i<options.size();i++){
            highlightItem(i, selectedIndexes[i]);
        }
    }

    /**
     * 搭建布局（行、列）
     */
    private void buildColumns() {
        // Rebuilt on each onCreateView, so it always matches the views currently on screen.
        itemViews=new ArrayList<List<View>>();
        for(int i=0;i<options.size();i++){
            HorizontalScrollView row =createRow(i);
            View itemView=createLabelView(i);
            labelColumn.addView(itemView);
            List<View> viewList=new ArrayList<View>();
            viewList.add(itemView);
            // j starts at 1 because entry 0 became the label; a row with only a label gets an
            // empty strip.
            for(int j=1;j<options.get(i).size();j++){
                itemView=createItemView(i,j);
                addItemToRow(row, itemView);
                viewList.add(itemView);
            }
            contentColumn.addView(row);
            itemViews.add(viewList);
        }

    }

    private View createLabelView(int i) {
        View labelView=createItemView(i,0);
        // Backgrounds alternate by row parity, the same rule createRow uses, so a label matches
        // its strip.
        if(i%2==0){
            labelView.setBackgroundResource(R.color.black_color);
        }else{
            labelView.setBackgroundResource(R.color.black_color1);
        }
        return labelView;
    }

    /**
     * 创建根布局
     */
    private void createRootLayout() {
        rootLayout=new LinearLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
                ));
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * 创建左布局
     */
    private void createLabelColumn() {
        labelColumn=new LinearLayout(activity);
        labelColumn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        labelColumn.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 创建右布局
     */
    private void createContentColumn() {
        contentColumn=new LinearLayout(activity);
        contentColumn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        contentColumn.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 组装左右布局
     */
    private void assembleLayout() {
        labelColumn.setBackgroundResource(R.color.black_color);
        rootLayout.addView(labelColumn);
        rootLayout.addView(contentColumn);
    }

    /**
     * 创建每行的水平滚轴
     */
    private HorizontalScrollView createRow(int index) {
        HorizontalScrollView row=new HorizontalScrollView(activity);
        row.setHorizontalScrollBarEnabled(false);
        row.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout container=new LinearLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        if(index%2==0){
            container.setBackgroundResource(R.color.black_color);
        }else{
            container.setBackgroundResource(R.color.black_color1);
        }

        container.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(container);
        row.setBackgroundResource(R.color.black_color);
        return row;
    }

    /**
     * 根据类型和索引生成对应的布局
     * 分发点击事件
     */
    private View createItemView(int type,int index){
        // Inflated without a parent, so the root layout params from the item XML are not applied
        // and the container's defaults are used.
        View itemView=inflater.inflate(R.layout.selector_item_layout,null);
        bindItem(itemView,type,index);
        // The fragment handles clicks for every item, labels included; a tapped label selects
        // index 0.
        itemView.setOnClickListener(this);
        return itemView;
    }
    /**
     * 根据每项的类型与角标绑定数据
     * 加入类型与角标对象生成view的自定义tag值，点击事件时用以获取对应的类型与索引
     */
    private void bindItem(View itemView, int type, int index) {
        TextView title=( TextView ) itemView.findViewById(R.id.textview);
        // An out-of-range type or index leaves the view untagged and blank, so onClick ignores it.
        if(options==null 	|| options.isEmpty() || options.size() <= type || options.get(type).size() <= index ){
            return;
        }
        ItemTag itemTag=new ItemTag();
        itemTag.rowIndex=type;
        itemTag.columnIndex=index;
        itemView.setTag(itemTag);
        title.setText(options.get(type).get(index));
    }
    /**
     * 将生成的每项布局添加到指定的一行布局中
     */
    private void addItemToRow(HorizontalScrollView row, View itemView) {
        if(row==null||itemView==null){
            return;
        }
        // Child 0 of the scroll view is the horizontal container that createRow added.
        ViewGroup container=(ViewGroup) row.getChildAt(0);
        container.addView(itemView);
    }
    /**
     * 选择指定行与列的选项卡
     * @param rowIndex	被选择的项在类型中的索引（纵向的索引）
     * @param columnIndex 	被选择项在一行中的索引	（横向的索引）
     */
    public void selectItem(int rowIndex,int columnIndex){
        // The highlight moves even with no listener; selectedValues is only updated when a
        // listener is set.
        highlightItem(rowIndex, columnIndex);
        if(listener!=null){
            selectedValues[rowIndex]=options.get(rowIndex).get(columnIndex);
            // The listener receives the values of the first three rows, so with a listener set, at
            // least three rows must exist.
            listener.onSelectionChanged(selectedValues[0], selectedValues[1], selectedValues[2]);
        }
    }

    /**
     * 设置指定行与列中的对应项被选中时的高亮显示
     */
    private void highlightItem(int rowIndex, int columnIndex) {
        // Ignores indexes outside the built rows, including every call made before buildColumns.
        if(itemViews==null||itemViews.isEmpty()||itemViews.size() <= rowIndex || itemViews.get(rowIndex).size() <= columnIndex){
            return;
        }
        List<View> viewList=itemViews.get(rowIndex);
        for(int y=0;y<viewList.size();y++){
            View itemView=viewList.get(y);
            // Exactly one selected_view per row is visible; the rest become INVISIBLE, which keeps
            // their space so items do not shift.
            if(y==columnIndex){
                itemView.findViewById(R.id.selected_view).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.selected_view).setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * 处理点击事件，根据tag得到所在的行与列
     */
    @Override
    public void onClick(View v) {
        Object object=v.getTag();
        if(object instanceof ItemTag){
            ItemTag item=(ItemTag) object;
            selectItem(item.rowIndex,item.columnIndex);
        }

    }

    /**
     * 用于用户点击项后回显的接口（接口中的回显方法参数与类型数量对应）
     */
    public interface OnSelectionChangedListener{
        public void onSelectionChanged(String one,String two,String three);
    }
    /**
     * Row and column of an item, stored as its view tag so onClick can find the option behind a
     * tapped view.
     */
    class ItemTag{
        int rowIndex;
        int columnIndex;

    }

}
