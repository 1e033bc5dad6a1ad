/*
 * Shows a swipeable pager of news items merged from two Facebook RSS feeds and one news-site feed,
 * with a date label and prev/next buttons, plus a label naming the stream's audio codec. onResume
 * starts a Timer whose ticks post to the main thread, where an RssDownloadTask is started unless
 * one is still running; onPause stops the Timer. On a background thread the task downloads and
 * SAX-parses the feeds, interleaves them and sorts the result, and onPostExecute merges it into
 * mItems. mItems backs the pager adapter and the button and date logic. The codec label is driven
 * from outside through updateInfo and updateHESign.
 */
package com.velrinix.egil.xhedemo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinix.egil.xhedemo.model.RssNews;
import com.velrinix.egil.xhedemo.utils.Typefaces;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.velrinix.egil.xhelib.xHEPlayer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BottomFragment extends Fragment {
    private static final String TAG = BottomFragment.class.getName();
    private FacebookFragmentAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Kept sorted by RssNews.compareTo and only ever appended to, so index size()-1 holds the
     * greatest item.
     */
    private ArrayList<RssNews> mItems = new ArrayList<>();
    private boolean isFacebookApp = false;
    MainActivity activity = null;
    /**
     * Set in doInBackground and cleared in onPostExecute; while it is set, onPreExecute shows no
     * spinner and a second doInBackground returns null.
     */
    private boolean isBusy = false;
    private Handler mDownloadHandler = null;
    private Timer mDownloadTimer = null;
    /**
     * Non-null from the moment a task is started until its onPostExecute; timer ticks use it to
     * skip starting a second task.
     */
    private RssDownloadTask downloadTask = null;
    private ProgressBar loading;
    private TextView textRssTime;
    private ImageButton buttonBottomNext;
    private ImageButton buttonBottomPrev;
    private TextView textStream;
    private xHEPlayer.Info info;
    /**
     * updateStream redraws the codec label only when the reported type differs from this value.
     */
    private int oldAot = 0;

    @Override
    public void onAttach(Activity activity){
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        this.activity = (MainActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // getPackageInfo throws when the package is not installed, which the catch turns into
            // false.
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            isFacebookApp = true;
        }
        catch (Exception ex)
        {
            isFacebookApp  = false;
        }
    }

    public FacebookFragmentAdapter getFragmentAdapter(){
        // Backed by the child fragment manager, so the page fragments are nested inside this
        // fragment.
        return new FacebookFragmentAdapter(getChildFragmentManager());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bottom, container, false);
        textRssTime = (TextView) rootView.findViewById(R.id.text_rss_time);
        Typefaces.setCustomFont(getActivity(),textRssTime,"fonts/corbel.ttf");
        handleBottomButtons(rootView);
        loading = (ProgressBar) rootView.findViewById(R.id.loading);
        textStream = (TextView) rootView.findViewById(R.id.text_stream);
        mPager = (ViewPager) rootView.findViewById(R.id.facebook_pager);
        mAdapter = getFragmentAdapter();
        mPager.setAdapter(mAdapter);
        // Both swipes and button taps end in onPageSelected, so the date label and the button
        // states follow every page change.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float posOffset, int posOffPx) {
            }

            public void onPageSelected(int position) {
                updateTime(position);
                updateBottomPanelButtons();
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
       return rootView;
    }


    /**
     * Formats the item's pubDate with the user's date and time formats. position must be a valid
     * index into mItems.
     */
    private void updateTime( int position){
        if (textRssTime != null) {
            Date date = mItems.get(position).getPubDate();
            DateFormat lDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            String dateForm = lDateFormat.format(date);
            DateFormat lTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            String timeForm = lTimeFormat.format(date);
            textRssTime.setText(dateForm + " " + timeForm);
        }
    }

    private void handleBottomButtons(View rootView){
        buttonBottomNext = (ImageButton) rootView.findViewById(R.id.button_bottom_next);
        buttonBottomNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonBottomNextClick();
            }
        });
        // Both buttons start disabled and are enabled by updateBottomPanelButtons once items have
        // arrived.
        buttonBottomNext.setEnabled(false);
        buttonBottomPrev = (ImageButton) rootView.findViewById(R.id.button_bottom_prev);
        buttonBottomPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonBottomPrevClick();
            }
        });
        buttonBottomPrev.setEnabled(false);
    }
    private void onButtonBottomPrevClick(){
        if (mPager != null){
            int item = mPager.getCurrentItem();
            // Index 0 is the first page; there is nothing to go back to.
            if (item > 0) {
                item--;
                mPager.setCurrentItem(item, true);
                updateBottomPanelButtons();
            }
        }
    }

    private void onButtonBottomNextClick() {
        if (mPager != null) {
            int item = mPager.getCurrentItem();
            // Stops on the last index, which holds the greatest item.
            if (item < mItems.size() - 1) {
                item++;
                mPager.setCurrentItem(item, true);
                updateBottomPanelButtons();
            }
        }
    }

    public void updateBottomPanelButtons() {
        if ((buttonBottomNext != null) && (buttonBottomPrev != null) && (mPager != null)) {
            // Prev is enabled on any page after the first, and Next on any page except the last.
            buttonBottomPrev.setEnabled((mPager.getCurrentItem()) > 0);
            buttonBottomNext.setEnabled((mPager.getCurrentItem()) != (mItems.size() - 1));
        }
    }

    public static BottomFragment newInstance() {
        return new BottomFragment();
    }

    /**
     * Pages over mItems. Being a state pager adapter, it can drop the fragments of pages that are
     * off screen and keep only their saved state.
     */
    public class FacebookFragmentAdapter extends FragmentStatePagerAdapter {
        public FacebookFragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        public Fragment getItem(int position) {
            RssNews item  = mItems.get(position);
            // Each page gets its item along with the title and text colours read from resources.
            return item == null ? null : RssFragment.newInstance(item,getActivity().getResources().getColor(R.color.news_title), getActivity().getResources().getColor(R.color.news_text));
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // If no match is found this returns POSITION_NONE, so after notifyDataSetChanged the
            // pager rebuilds the page from mItems.
            if ((mItems != null) && (mItems.size() > 0)) {
                if (object instanceof RssFragment) {
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i) == object)
                            return i;
                    }
                }
            }
            return POSITION_NONE;
        }

    }

    @Override
    public void onDestroy() {
        try{
            if (downloadTask != null){
                // cancel(true) may interrupt the background thread. Clearing the field afterwards
                // also makes onPostExecute ignore a late result.
                downloadTask.cancel(true);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        downloadTask = null;
        super.onDestroy();
    }

    /**
     * Takes the current last item as a cutoff and appends only incoming items that compare
     * greater. For example, with mItems [a, b] and news [a, c] where c is greater than b, only c
     * is added. It then re-sorts, refreshes the adapter, and jumps to the last page if anything
     * was added.
     */
    private void update(ArrayList<RssNews> news){
        boolean bUpdated = false;
        RssNews lastNews = null;
        if (mItems.size() > 0){
            lastNews = mItems.get(mItems.size()-1);
        }
        for (int i = 0; i < news.size(); i++){
            if ((lastNews == null) || (news.get(i).compareTo(lastNews) > 0)){
                mItems.add(news.get(i));
                bUpdated = true;
            }
        }
        Collections.sort(mItems);
        // The adapter is notified even when nothing was added.
        mPager.getAdapter().notifyDataSetChanged();
        if (bUpdated){
            int position = mItems.size()-1;
            updateTime(position);
            // The very first load (lastNews null) jumps without animation; later loads scroll
            // smoothly to the new last page.
            mPager.setCurrentItem(position,lastNews != null);
            updateBottomPanelButtons();
        }
    }

    /**
     * Does nothing while a timer is already running. The Timer fires on its own thread. Posting
     * through a Handler created here on the main thread starts the AsyncTask on the main thread,
     * where downloadTask is also read and cleared. A tick after stopRssTask cleared the Handler
     * posts nothing.
     */
    private void startRssTask(long pause){
        // Re-creates both objects whenever either one is missing. onResume passes 0, so the first
        // tick fires at once, and the task then repeats every DOWNLOAD_DATA_PERIOD_MS.
        if ((mDownloadHandler == null) || (mDownloadTimer == null)) {
            mDownloadHandler = new Handler();
            mDownloadTimer = new Timer();
            TimerTask lDoDownloadTask = new TimerTask() {
                public void run() {
                    // The field is read into a local once, so stopRssTask nulling it after the
                    // check cannot cause a null dereference here.
                    Handler handler = mDownloadHandler;
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (downloadTask == null) {
                                    downloadTask = new RssDownloadTask();
                                    downloadTask.execute();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Cleared so that the next tick can try again.
                                downloadTask = null;
                            }
                        }
                    });
                }
            };
            mDownloadTimer.schedule(lDoDownloadTask, pause, AppConstants.DOWNLOAD_DATA_PERIOD_MS);
        }
    }

    private class RssDownloadTask extends AsyncTask<Void, Void, ArrayList<RssNews>> {

        @Override
        protected void onPreExecute() {
            // The spinner is shown only while the list is still empty, that is, before the first
            // successful load.
            if ((mItems.size() == 0)&&(!isBusy)) {
                loading.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        /**
         * Never returns null. A failed download (null text) or a parse RuntimeException gives an
         * empty list, so doInBackground can call size() without checks.
         */
        private ArrayList<RssNews> downloadFacebook(String urlReady){
            ArrayList<RssNews> out = null;
            String rss = Utils.downloadUrl(getActivity(), urlReady);
            if (rss != null) {
                SaxFacebookFeedParser parser = new SaxFacebookFeedParser(rss);
                try {
                    out = parser.parse();
                } catch (RuntimeException e) {
                    out = new ArrayList<RssNews>();
                }
            } else {
                out = new ArrayList<RssNews>();
            }
            return out;
        }

        /**
         * Same contract as downloadFacebook, but uses the news-site parser, whose item link comes
         * from guid.
         */
        private ArrayList<RssNews> downloadSite(String urlReady){
            ArrayList<RssNews> out = null;
            String rss = Utils.downloadUrl(getActivity(),urlReady);
            if (rss != null) {
                SaxNewsFeedParser parser = new SaxNewsFeedParser(rss);
                try {
                    out = parser.parse();
                } catch (RuntimeException e) {
                    out = new ArrayList<RssNews>();
                }
            } else {
                out = new ArrayList<RssNews>();
            }
            return out;
        }

        @Override
        protected ArrayList<RssNews> doInBackground(Void... params) {
            ArrayList<RssNews> facebookRadio;
            ArrayList<RssNews> facebookAktuelt;
            ArrayList<RssNews> news = new ArrayList<RssNews>();
            ArrayList<RssNews> out = null;
            if (!isBusy){
                synchronized (this) {
                    isBusy = true;
                }
                facebookRadio = downloadFacebook(AppConstants.URL_GET_FACEBOOK_RADIO);
                facebookAktuelt = downloadFacebook(AppConstants.URL_GET_FACEBOOK_AKTUELT);
                for (int i = 0; i < AppConstants.URL_GET_NEWS.length; i++){
                    // Stops at the first feed with items. If every feed is empty, news holds the
                    // last, empty result.
                    news = downloadSite(AppConstants.URL_GET_NEWS[i]);
                    if ((news != null)&&(news.size() > 0))
                        break;
                }
                out = new ArrayList<RssNews>(AppConstants.MAX_NEWS);
                // Round i takes the i-th element from the end of each list. The parsed lists are
                // sorted, so the greatest items come first. With sizes 5, 2 and 0, round 0 takes
                // radio[4] and aktuelt[1], round 1 takes radio[3] and aktuelt[0], and rounds 2–4
                // take radio[2..0].
                int max_idx = Math.max(Math.max(facebookRadio.size(), facebookAktuelt.size()), news.size());
                int index = 0;
                for (int i = 0; (i < max_idx)&&(index < AppConstants.MAX_NEWS); ++i){
                    if (i < facebookRadio.size()){
                        out.add(facebookRadio.get(facebookRadio.size()-1-i));
                        ++index;
                    }
                    if (i < facebookAktuelt.size()){
                        out.add(facebookAktuelt.get(facebookAktuelt.size()-1-i));
                        ++index;
                    }
                    if (i < news.size()){
                        out.add(news.get(news.size()-1-i));
                        ++index;
                    }
                }
                // The interleaved order is discarded; the final sort is what update relies on.
                Collections.sort(out);
            }
            return out;
        }

        @Override
        protected void onPostExecute(ArrayList<RssNews> news) {
            // A null field means onDestroy has already cleared it, so the result is dropped
            // without touching views.
            if (downloadTask != null) {
                loading.setVisibility(View.GONE);
                update(news);
                synchronized (this) {
                    isBusy = false;
                }
                // Clearing this lets the next timer tick start a fresh task.
                downloadTask = null;
            }
        }
    }

    /**
     * Parser of RSS feed content.
     */
    public interface FeedParser {

        /**
         * @return the parsed feed
         */
        List<RssNews> parse();
    }


    /**
     * Base class for Facebook RSS parsers; holds the raw feed XML.
     */
    public abstract class BaseFacebookFeedParser implements FeedParser {

        // names of the XML tags
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String LINK = "link";
        static final String TITLE = "title";
        static final String ITEM = "item";

        final String feed;

        protected BaseFacebookFeedParser(String feed) {
            this.feed = feed;
        }
    }

    /**
     * Base class for news site RSS parsers; holds the raw feed XML.
     */
    public abstract class BaseNewsFeedParser implements FeedParser {

        // names of the XML tags
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String LINK = "guid";
        static final String TITLE = "title";
        static final String ITEM = "item";

        final String feed;

        protected BaseNewsFeedParser(String feed) {
            // XML entity names are case-sensitive, so "&AMP;" would make the SAX parser fail. It
            // is rewritten to "&amp;" before parsing.
            this.feed = feed.replace("&AMP;","&amp;");
        }
    }
    /**
     * Builds an android.sax tree of rss/channel/item. The child listeners fill one shared RssNews,
     * and each item end appends a copy of it. The shared instance is never reset between items.
     */
    public class SaxFacebookFeedParser extends BaseFacebookFeedParser {

        public SaxFacebookFeedParser(String feed) {
            super(feed);
        }

        @Override
        public ArrayList<RssNews> parse() {
            final RssNews currentMessage = new RssNews();
            // Set once on the shared instance that every item in this parse is built from.
            currentMessage.setIsFacebook(true);
            RootElement root = new RootElement("rss");
            final ArrayList<RssNews> messages = new ArrayList<RssNews>();
            Element channel = root.getChild("channel");
            Element item = channel.getChild(ITEM);
            item.setEndElementListener(new EndElementListener() {
                public void end() {
                    messages.add(currentMessage.copy());
                }
            });
            item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setTitle(body);
                }
            });
            item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setLink(body);
                }
            });
            item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setDescription(body);
                }
            });
            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setPubDate(body);
                }
            });
            try {
                // Xml.parse throws checked exceptions. They are wrapped as RuntimeException, which
                // downloadFacebook catches and replaces with an empty list.
                Xml.parse(this.feed, root.getContentHandler());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Sorted so that callers can take the greatest items from the end.
            Collections.sort(messages);
            return messages;
        }
    }

    /**
     * Same tree and listener scheme as SaxFacebookFeedParser, but the item link comes from guid
     * and the Facebook flag is false.
     */
    public class SaxNewsFeedParser extends BaseNewsFeedParser {

        public SaxNewsFeedParser(String feed) {
            super(feed);
        }

        @Override
        public ArrayList<RssNews> parse() {
            final RssNews currentMessage = new RssNews();
            currentMessage.setIsFacebook(false);
            RootElement root = new RootElement("rss");
            final ArrayList<RssNews> messages = new ArrayList<RssNews>();
            Element channel = root.getChild("channel");

            Element item = channel.getChild(ITEM);

            item.setEndElementListener(new EndElementListener() {
                public void end() {
                    messages.add(currentMessage.copy());
                }
            });
            item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setTitle(body);
                }
            });
            item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setLink(body);
                }
            });
            item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setDescription(body);
                }
            });
            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentMessage.setPubDate(body);
                }
            });
            try {
                Xml.parse(this.feed, root.getContentHandler());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Collections.sort(messages);
            return messages;
        }
    }

    /**
     * Stores the latest player info and redraws the codec label from it.
     */
    public void updateInfo(xHEPlayer.Info info){
        this.info = info;
        updateStream();
    }
    /**
     * Maps the audio object type to a label text and background. Both HE variants share one
     * background. Null info or an unlisted type hides the label.
     */
    private void updateStream(){
        if (textStream != null) {
            if (info!=null){
                int aot = info.getAot();
                if (oldAot != aot) {
                    int resText;
                    int resBackground;
                    if (aot == xHEPlayer.AAC_XHE) {
                        resText = R.string.steam_aac_xhe;
                        resBackground = R.drawable.stream_background_xhe;
                    } else
                    if (aot == xHEPlayer.AAC_LC) {
                        resText = R.string.steam_aac_lc;
                        resBackground = R.drawable.stream_background_lc;
                    } else
                    if (aot == xHEPlayer.AAC_HE_V1) {
                        resText = R.string.steam_aac_he_v1;
                        resBackground = R.drawable.stream_background_he;
                    } else
                    if (aot == xHEPlayer.AAC_HE_V2) {
                        resText = R.string.steam_aac_he_v2;
                        resBackground = R.drawable.stream_background_he;
                    } else {
                        textStream.setVisibility(View.GONE);
                        return;
                    }
                    textStream.setVisibility(View.VISIBLE);
                    textStream.setText(resText);
                    textStream.setBackgroundResource(resBackground);
                }
            } else {
                textStream.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Only the IDLE state hides the label; any other state leaves it as it is.
     */
    public void updateHESign(RadioListenerService.ListenerState state){
        if (state == RadioListenerService.ListenerState.IDLE){
            textStream.setVisibility(View.GONE);
        }
    }
    private void stopRssTask(){
        if ((mDownloadHandler != null)&&(mDownloadTimer != null)) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled below and
            // startRssTask builds a new one. purge drops the cancelled task from the queue.
            mDownloadTimer.cancel();
            mDownloadTimer.purge();
        }
        mDownloadTimer = null;
        mDownloadHandler = null;
    }

    @Override
    public void onPause(){
        // Stopping here and restarting in onResume means no downloads run while the fragment is
        // paused.
        stopRssTask();
        super.onPause();
    }
    @Override
    public void onResume(){
        // A delay of 0 makes returning to the screen trigger an immediate download.
        startRssTask(0);
        super.onResume();
    }
}
