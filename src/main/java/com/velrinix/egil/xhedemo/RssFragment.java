/*
 * Shows one news item as a page. newInstance packs the item and two colours into the fragment's
 * arguments, onCreate unpacks them into fields, and onCreateView fills the title and the
 * HTML-rendered description in those colours. A tap anywhere on the page hands the item's link to
 * the item itself.
 */
package com.velrinix.egil.xhedemo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinix.egil.xhedemo.model.RssNews;

/**
 * One news page: the title and the text of the item. A tap opens the item's link.
 */
public class RssFragment extends Fragment {
    private static final String ARG_ITEM = "rss_item";
    private static final String ARG_TITLE_COLOR = "title_color";
    private static final String ARG_TEXT_COLOR = "text_color";

    private RssNews item;
    private int titleColor;
    private int textColor;

    /**
     * The values go into setArguments rather than fields, because the fragment manager recreates a
     * fragment through its no-argument constructor and restores only its arguments.
     */
    static RssFragment newInstance(RssNews item, int titleColor, int textColor) {
        RssFragment f = new RssFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_TEXT_COLOR, textColor);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Runs before onCreateView, so item and both colours are already set when the views are
        // filled.
        item = (RssNews) args.getSerializable(ARG_ITEM);
        titleColor = args.getInt(ARG_TITLE_COLOR);
        textColor = args.getInt(ARG_TEXT_COLOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss, container, false);
        TextView title = (TextView) v.findViewById(R.id.rss_title);
        TextView text = (TextView) v.findViewById(R.id.rss_text);
        title.setText(item.getTitle());
        title.setTextColor(titleColor);
        String description = item.getDescription();
        // The description is HTML. A missing one is rendered as empty text, so fromHtml is never
        // given null.
        text.setText(Html.fromHtml(description == null ? "" : description));
        text.setTextColor(textColor);
        // The listener sits on the root view, so taps on the title and on the text both open the
        // link.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.openLink(getActivity());
            }
        });
        return v;
    }
}
