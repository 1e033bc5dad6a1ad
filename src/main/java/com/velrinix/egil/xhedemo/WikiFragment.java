package com.velrinix.egil.xhedemo;

/**
 * Only the interaction interface of this panel is used: the favourites list calls through it.
 */
public class WikiFragment {

    public interface OnInfoFragmentInteractionListener {
        public void startYoutube(String youtubeId);
        public void setLiked(int id, int liked);
        public void onFragmentClose();
    }
}
