/*
 * Builds a tab from an inflated layout holding a container, an image and a text. The
 * three-argument constructor reads resource ids from the TabItemView attributes and then inflates
 * the layout. Only after both steps can setResources apply them, because it needs the ids and the
 * child views. setSelected stores the flag in this class's own field and reapplies the resources.
 * Selected shows the selected background and image. Unselected removes the background and shows
 * the unselected image. The text is set in either case.
 */
package com.ixvelix.ciandoaudioplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.R;

/**
 * 自定义的标签控件，显示图片和文字，并根据选中状态切换背景和图片。
 */
public class TabItemView extends FrameLayout {
    private boolean isSelected = false;
    private int imageSelectedResource;
    private int imageUnSelectedResource;
    private int backgroundSelectedResource;
    private int textResource;

    private ViewGroup viewGroup;
    private ImageView imageView;
    private TextView textView;

    /**
     * Both shorter constructors chain to the three-argument one, passing null attributes and a
     * default style of 0 where they lack them.
     */
    public TabItemView(Context context) {
        this(context, null);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.parseAttrs(context, attrs, defStyle);
        this.inflaterView(context);
        this.setResources();
    }

    private void inflaterView(Context context) {
        // Attaching to this view puts the layout's children inside it, which the findViewById
        // calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_tab_item, this, true);
        this.viewGroup = (ViewGroup) findViewById(R.id.tab_item);
        this.imageView = (ImageView) findViewById(R.id.tab_item_image);
        this.textView = (TextView) findViewById(R.id.tab_item_text);
    }

    private void parseAttrs(Context context, AttributeSet attrs, int defStyle) {
        //获取自定义控件的集合。
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TabItemView, defStyle, 0);
        int n = a.getIndexCount();//自定义控件的属性数量。
        //区分获取不同的属性。
        for (int i = 0; i < n; i++) {
            // Only attributes actually set appear in this list, so any id not set keeps its field
            // at 0.
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TabItemView_tabImageSelected:
                    imageSelectedResource = a.getResourceId(attr, 0);
                    break;
                case R.styleable.TabItemView_tabImageUnselected:
                    imageUnSelectedResource = a.getResourceId(attr, 0);
                    break;
                case R.styleable.TabItemView_tabSelectedBackground:
                    backgroundSelectedResource = a.getResourceId(attr, 0);
                    break;
                case R.styleable.TabItemView_tabText:
                    textResource = a.getResourceId(attr, 0);
                    break;
            }
        }
        // The TypedArray is handed back here and must not be read after this call.
        a.recycle();
    }

    private void setResources() {
        if (this.isSelected) {
            this.viewGroup.setBackgroundResource(backgroundSelectedResource);
            this.imageView.setImageResource(imageSelectedResource);
        } else {
            // A background resource of 0 removes whatever background was set while selected.
            this.viewGroup.setBackgroundResource(0);
            this.imageView.setImageResource(imageUnSelectedResource);
        }
        this.textView.setText(textResource);
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        this.setResources();
    }
}
