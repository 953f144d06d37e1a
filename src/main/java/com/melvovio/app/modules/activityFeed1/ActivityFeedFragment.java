/*
 * Shows an activity feed screen made of a horizontal strip of topics, a content area (fl_view) and
 * a filter panel with six source toggles. When the view is created, a background task starts
 * loading topic rows and the content area is filled right away with a default content fragment.
 * Tapping a topic marks it selected and swaps the content fragment; toggling a filter flips one of
 * six shared boolean flags and pushes all of them to the content fragment. The flags are also
 * copied into the arguments of each new content fragment. Activity and permission results received
 * here are passed on to whichever fragment sits in fl_view.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import database.Database;
import settings.AppSettings;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * The six show* flags are state owned by this fragment, not by the content fragment: they survive
 * content swaps and are re-copied into every new TopicContentFragment's arguments.
 */
public class ActivityFeedFragment extends AppFragment {
    private RecyclerView topicList;
    /**
     * One flag per post source, all true at start; true means the source is shown, and the filter
     * panel draws a false flag's toggle at 0.2 alpha.
     */
    private boolean showOrganizer = true;
    private boolean showSpeaker = true;
    private boolean showAttendee = true;
    private boolean showTwitter = true;
    private boolean showFacebook = true;
    private boolean showInstagram = true;
    /**
     * Bound in onViewCreated, so any method that touches these toggles, including
     * showTopicContent, must run after the view exists.
     */
    private ImageView newsToggle, speakerToggle, attendeeToggle, facebookToggle, twitterToggle, instagramToggle;
    private View filterView;
    private View postsView;
    /**
     * Created only in showTopics and cleared in onDestroyView, so it is null before topics arrive,
     * when the strip stays hidden, and after the view is gone.
     */
    private TopicAdapter topicAdapter;
    private String title;
    private ProgressBar loadingBar;
    /**
     * At most one load runs per view: onViewCreated cancels any earlier task before starting a new
     * one, and onDestroyView cancels it too.
     */
    private TopicLoadTask loadTask;

    /**
     * Writes all six flags under fixed keys. The bundle keeps the values current at the call, so
     * callers must change the flags before calling it, as the general-topic branch of
     * showTopicContent does.
     */
    private void saveFilterState(Bundle args) {
        args.putBoolean("organizer", showOrganizer);
        args.putBoolean("speaker", showSpeaker);
        args.putBoolean("attendee", showAttendee);
        args.putBoolean("facebook", showFacebook);
        args.putBoolean("twitter", showTwitter);
        args.putBoolean("instagram", showInstagram);
    }

    /**
     * The strip is shown only when the list is non-empty and the repository reports a topic count
     * above zero. A null list, which the load task returns when the fragment is gone, hides the
     * strip. Each call builds a new adapter, so any selection held by the old adapter is dropped.
     */
    private void showTopics(List<DataRow> dataRowList){
        if (dataRowList !=  null && !dataRowList.isEmpty()) {
            int topicCount = new TopicRepository().getTopicCount();
            if(topicCount > 0){
                topicList.setVisibility(View.VISIBLE);
                topicAdapter = new TopicAdapter(dataRowList);
                // A horizontal, non-reversed layout lays the topics out left to right in list
                // order.
                topicList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                topicList.setAdapter(topicAdapter);
                return;
            }
        }
        topicList.setVisibility(View.GONE);
    }

    /**
     * Picks the content for fl_view from the row's id. A null row or an empty id gives a
     * TopicContentFragment with no id; the subscribe id gives a TopicSelectionFragment that asks
     * for a result and gets no filter flags; any other id gives a TopicContentFragment with the
     * flags and that id.
     */
    private void showTopicContent(DataRow dataRow){
        FragmentManager fm;
        Intent intent = new Intent();
        String id = "";
        if(dataRow != null)
            id = dataRow.values.get("id");
        // Null and empty-id rows share one branch, so onViewCreated's showTopicContent(null) shows
        // the same default content as a topic without an id.
        if(dataRow == null || StringUtils.isEmpty(id)) {
            intent.putExtra("clazz", TopicContentFragment.class.getCanonicalName());
            Bundle args = new Bundle();
            args.putString("title", title);
            saveFilterState(args);
            intent.putExtras(args);
        }else if(TopicRepository.TOPIC_ID_SUBSCRIBE.equals(id)){
            // KEY_NOTIFY_RESULT is set only for the selection screen, and its result comes back
            // through onActivityResult below.
            intent.putExtra("clazz", TopicSelectionFragment.class.getCanonicalName());
            intent.putExtra("KEY_NOTIFY_RESULT", true);
            Bundle args = new Bundle();
            args.putString("title", title);
            intent.putExtras(args);
        }else {
            // Only the general topic shows and enables the Twitter and Facebook filters, unless the
            // event turns social feeds off; any other topic id hides both and turns them off before
            // the filter state is copied into the arguments.
            if(TopicRepository.TOPIC_ID_GENERAL.equals(id) && !"1".equals(Database.getRow("activityfeedsettings", "eventid", UserSession.getInstance().getEventId()).getString("disable_socialfeeds", "0"))){
                facebookToggle.setVisibility(View.VISIBLE);
                twitterToggle.setVisibility(View.VISIBLE);
                showTwitter = true;
                showFacebook = true;
            }else {
                facebookToggle.setVisibility(View.GONE);
                twitterToggle.setVisibility(View.GONE);
                showTwitter = false;
                showFacebook = false;
            }
            intent.putExtra("clazz", TopicContentFragment.class.getCanonicalName());
            Bundle args = new Bundle();
            args.putString("title", title);
            saveFilterState(args);
            intent.putExtras(args);
            // These extras are added to the same intent after putExtras, so the id sits alongside
            // the title and filter flags.
            intent.putExtra("id", dataRow.values.get("id"));
        }
        // Only the exact value "slidein" sets EXTRA_SLIDE_IN to false. Any other value, including
        // the empty default for a missing column, leaves the extra unset.
        DataRow dr = Database.getRow("events", "id", UserSession.getInstance().getEventId());

        if (dr.getString("launcherview","").equals("slidein")) {
            intent.putExtra(EXTRA_SLIDE_IN, false);
        }
        // The swap goes through the activity's fragment manager, the same one that
        // onActivityResult, onRequestPermissionsResult and the filter listener search for fl_view.
        // If this fragment's view has no fl_view, nothing is replaced.
        fm = getActivity().getSupportFragmentManager();
        if(fm != null){
            FragmentTransaction ft = fm.beginTransaction();
            if(ft != null) {
                if(getView().findViewById(R.id.fl_view) != null) {
                    AppFragment appFragment = Navigator.createFragment(getActivity(), intent);
                    ft.replace(R.id.fl_view, appFragment).commit();
                }
            }
        }
    }

    /**
     * Results are forwarded to the fragment inside fl_view, since that child started the request.
     * With no child in fl_view the result reaches nobody.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The cast relies on fl_view holding an AppFragment, which is what showTopicContent puts
        // there.
        AppFragment contentFragment = (AppFragment) fm.findFragmentById(R.id.fl_view);

        if(contentFragment != null){
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the loading bar and lets topic taps through again. It needs an adapter, so call it
     * only after showTopics has created one.
     */
    public void hideLoading(){
        loadingBar.setVisibility(View.GONE);
        topicAdapter.enabled = true;
    }

    /**
     * Opens or closes the filter panel. While it is open the posts area is kept from accessibility
     * services so focus stays on the filters. Each opening re-applies the icons and alphas from
     * the current flags and installs one shared click listener on all six toggles.
     */
    public void toggleFilterPanel(){
        if(filterView.getVisibility() == View.VISIBLE){
            filterView.setVisibility(View.GONE);
            postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Before KitKat the two children were marked NO one by one when the panel opened, so
            // they are restored one by one here as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                postsView.findViewById(R.id.rv_topic).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                postsView.findViewById(R.id.fl_view).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                View topicsView = postsView.findViewById(R.id.rv_topic);
                topicsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                View contentView = postsView.findViewById(R.id.fl_view);
                contentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }else {
                // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists from API 19 (KitKat). It
                // hides the whole posts subtree at once, which older versions have to do per
                // child.
                postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            filterView.setVisibility(View.VISIBLE);
            // Only speaker and attendee are forced visible. Twitter, Facebook and Instagram keep
            // the visibility set by onViewCreated and showTopicContent.
            speakerToggle.setVisibility(View.VISIBLE);
            attendeeToggle.setVisibility(View.VISIBLE);
            newsToggle.setImageResource(R.drawable.feed_news_on);
            speakerToggle.setImageResource(R.drawable.ic_filter_speaker);
            attendeeToggle.setImageResource(R.drawable.ic_filter_attendee);
            twitterToggle.setImageResource(R.drawable.feed_twitter_on);
            facebookToggle.setImageResource(R.drawable.feed_facebook_on);
            instagramToggle.setImageResource(R.drawable.feed_instagram_on);
            // Alpha mirrors each flag: on is 1.0 and off is 0.2. For example, with social feeds
            // disabled showTwitter is false, so its icon is drawn at 0.2 even when hidden.
            if(showOrganizer)
                newsToggle.setAlpha(1.0f);
            else
                newsToggle.setAlpha(0.2f);
            if(showSpeaker)
                speakerToggle.setAlpha(1.0f);
            else
                speakerToggle.setAlpha(0.2f);
            if(showAttendee)
                attendeeToggle.setAlpha(1.0f);
            else
                attendeeToggle.setAlpha(0.2f);
            if(showTwitter)
                twitterToggle.setAlpha(1.0f);
            else
                twitterToggle.setAlpha(0.2f);
            if(showFacebook)
                facebookToggle.setAlpha(1.0f);
            else
                facebookToggle.setAlpha(0.2f);
            if(showInstagram)
                instagramToggle.setAlpha(1.0f);
            else
                instagramToggle.setAlpha(0.2f);

            // Flips only the flag matching the tapped view's id and re-dims that one icon, then
            // sends all six flags to the content fragment. Ids outside the switch change no flag
            // but still resend the current values.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.iv_speaker:
                            showSpeaker = !showSpeaker;
                            if(showSpeaker)
                                speakerToggle.setAlpha(1.0f);
                            else
                                speakerToggle.setAlpha(0.2f);
                            break;
                        case R.id.iv_attendee:
                            showAttendee = !showAttendee;
                            if(showAttendee)
                                attendeeToggle.setAlpha(1.0f);
                            else
                                attendeeToggle.setAlpha(0.2f);
                            break;
                        case R.id.toggle_twitter:
                            showTwitter = !showTwitter;
                            if(showTwitter)
                                twitterToggle.setAlpha(1.0f);
                            else
                                twitterToggle.setAlpha(0.2f);
                            break;
                        case R.id.toggle_facebook:
                            showFacebook = !showFacebook;
                            if(showFacebook)
                                facebookToggle.setAlpha(1.0f);
                            else
                                facebookToggle.setAlpha(0.2f);
                            break;
                        case R.id.toggle_news:
                            showOrganizer = !showOrganizer;
                            if(showOrganizer)
                                newsToggle.setAlpha(1.0f);
                            else
                                newsToggle.setAlpha(0.2f);
                            break;
                        case R.id.toggle_instagram:
                            showInstagram = !showInstagram;
                            if(showInstagram)
                                instagramToggle.setAlpha(1.0f);
                            else
                                instagramToggle.setAlpha(0.2f);
                            break;
                    }
                    // Only a TopicContentFragment receives the update. With the selection screen
                    // showing, the flags still change and reach the next content fragment through
                    // saveFilterState.
                    Fragment content = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
                    if(content instanceof TopicContentFragment)
                        ((TopicContentFragment) content).updateFilters(showOrganizer, showAttendee, showSpeaker, showTwitter, showFacebook, showInstagram);
                }
            };

            newsToggle.setOnClickListener(listener);
            speakerToggle.setOnClickListener(listener);
            attendeeToggle.setOnClickListener(listener);
            twitterToggle.setOnClickListener(listener);
            facebookToggle.setOnClickListener(listener);
            instagramToggle.setOnClickListener(listener);
        }
    }

    /**
     * The title comes only from the arguments and is passed to every content fragment. Without
     * arguments it stays null and the activity title is left unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            title = args.getString("title");
            getActivity().setTitle(title);
        }
    }

    /**
     * Does nothing until showTopics has built an adapter, and again after onDestroyView has
     * cleared it.
     */
    public void updateSubscription(DataRow subscriptionChange){
        if(topicAdapter == null)
            return;
        topicAdapter.applySubscriptionChange(subscriptionChange);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_activity_feed, container, false);
    }

    /**
     * Cancelling with AsyncTask.cancel makes the task skip onPostExecute, so topics are never
     * delivered into a view that has been torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        topicAdapter = null;
    }

    public void showLoading(){
        loadingBar.setVisibility(View.VISIBLE);
        topicAdapter.enabled = false;
    }

    /**
     * Permission results are handled here first and then forwarded to the fragment in fl_view,
     * which made the request, just as onActivityResult does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        AppFragment contentFragment = (AppFragment) fm.findFragmentById(R.id.fl_view);

        if(contentFragment != null){
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The order matters here: views are bound first, then the social-feed setting adjusts the
     * flags, then topics load in the background while the default content is shown at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicList = (RecyclerView) view.findViewById(R.id.rv_topic);
        filterView = view.findViewById(R.id.view_filter);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterPanel();
            }
        });
        view.findViewById(R.id.filter).setBackgroundColor(Color.WHITE);

        postsView = view.findViewById(R.id.viewPosts);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        newsToggle = (ImageView) view.findViewById(R.id.toggle_news);
        speakerToggle = (ImageView) view.findViewById(R.id.iv_speaker);
        attendeeToggle = (ImageView) view.findViewById(R.id.iv_attendee);
        facebookToggle = (ImageView) view.findViewById(R.id.toggle_facebook);
        twitterToggle = (ImageView) view.findViewById(R.id.toggle_twitter);
        instagramToggle = (ImageView) view.findViewById(R.id.toggle_instagram);

        //by default disabling fb & instagram filters
        facebookToggle.setVisibility(View.GONE);
        instagramToggle.setVisibility(View.GONE);

        //setting accessibility labels for filter buttons
        newsToggle.setContentDescription(AppSettings.getString("activityfeed_label_organiser_post"));
        speakerToggle.setContentDescription(AppSettings.getString("activityfeed_label_speaker_post"));
        attendeeToggle.setContentDescription(AppSettings.getString("activityfeed_label_attendee_post"));
        facebookToggle.setContentDescription(AppSettings.getString("activityfeed_label_facebook_post"));
        twitterToggle.setContentDescription(AppSettings.getString("activityfeed_label_twitter_post"));

        // A missing setting defaults to "0", which keeps Twitter and Facebook on. Only "1" turns
        // both off, before showTopicContent(null) copies the flags, so the default content already
        // gets them as false.
        DataRow item = Database.getRow("activityfeedsettings", "eventid", UserSession.getInstance().getEventId());
        if("1".equals(item.getString("disable_socialfeeds","0"))){
            showFacebook = false;
            showTwitter = false;
            facebookToggle.setVisibility(View.GONE);
            twitterToggle.setVisibility(View.GONE);
        }

        // A view can be created again for the same fragment instance, so any task left from an
        // earlier view is cancelled before a new one starts.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new TopicLoadTask(this);
        loadTask.execute();
        // This does not wait for the topic load, so fl_view shows default content even if no
        // topics ever arrive.
        showTopicContent(null);
    }

    /**
     * Static entry points through which the load task and the adapter hand results back to a given
     * fragment instance.
     */
    static void deliverTopics(ActivityFeedFragment fragment, List<DataRow> topics){
        fragment.showTopics(topics);
    }

    static void deliverTopic(ActivityFeedFragment fragment, DataRow selectedTopic){
        fragment.showTopicContent(selectedTopic);
    }

    /**
     * Loads the topic rows off the main thread and delivers them on it. The weak reference lets it
     * return null, or skip delivery, when the fragment is no longer reachable.
     */
    private class TopicLoadTask extends AsyncTask<Void, Void, List<DataRow>> {
        private WeakReference<ActivityFeedFragment> fragmentRef;

        private TopicLoadTask(ActivityFeedFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... voids) {
            if(fragmentRef.get() == null)
                return null;
            TopicRepository topicRepository = new TopicRepository();
            // The application context is passed to the repository rather than the fragment's own
            // context.
            return topicRepository.loadTopics(fragmentRef.get().getContext().getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<DataRow> dataRows) {
            super.onPostExecute(dataRows);
            if(fragmentRef.get() == null)
                return;
            ActivityFeedFragment fragment = fragmentRef.get();
            ActivityFeedFragment.deliverTopics(fragment, dataRows);
        }
    }

    /**
     * Caches the title text view of one topic item so binding does not look it up again.
     */
    private class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TopicViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Selection is stored in each row's map as KEY_TOPIC_SELECTED "1" and mirrored in
     * selectedTopic. While enabled is false, taps on topics are ignored.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener{
        private List<DataRow> topics;
        private DataRow selectedTopic;
        public boolean enabled = true;

        /**
         * The list is kept by reference, so applySubscriptionChange edits the same list that
         * showTopics received.
         */
        public TopicAdapter(List<DataRow> topics) {
            this.topics = topics;
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_text_item, parent, false);
            return new TopicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            DataRow topic = topics.get(position);
            holder.titleView.setText(topic.values.get("name"));
            // A selected row gets dark text and the others light grey. Recording the row during
            // binding lets a row that came from loading already marked "1" be cleared by the first
            // tap on another topic.
            if ("1".equals(topic.values.get("KEY_TOPIC_SELECTED"))) {
                holder.titleView.setTextColor(Color.parseColor("#4a4a4a"));
                selectedTopic = topic;
            } else
                holder.titleView.setTextColor(Color.parseColor("#bcbcbc"));
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return topics == null ? 0:topics.size();
        }

        @Override
        public void onClick(View v) {
            // Taps on views without a DataRow tag, or any tap while loading, do nothing.
            if(v.getTag() instanceof DataRow && enabled){
                DataRow selected = (DataRow) v.getTag();
                // Mark the new row before clearing the old one; the already selected topic stays
                // marked when tapped again.
                selected.values.put("KEY_TOPIC_SELECTED", "1");
                if(selectedTopic != null && selectedTopic != selected){
                    selectedTopic.values.put("KEY_TOPIC_SELECTED", "0");
                }
                selectedTopic = selected;

                // Rebinding every row repaints both the old and the new selection colour before
                // the content is swapped.
                notifyDataSetChanged();
                deliverTopic(ActivityFeedFragment.this, selected);
            }
        }

        /**
         * Matches the change to a topic by "id". Subscribed "1" adds the row if it is absent; any
         * other value removes it if present; the remaining cases leave the list as it is. For
         * example, with [A, B, L], a new C with "1" is inserted at index 3-1=2, giving [A, B, C,
         * L], and B with "0" then gives [A, C, L].
         */
        public synchronized void applySubscriptionChange(DataRow subscription){
            if(subscription == null)
                return;
            boolean alreadySubscribed = false;
            String subscribed = subscription.values.get("Subscribed");
            DataRow topic;
            for(Iterator<DataRow> iterator = topics.iterator(); iterator.hasNext();){
                topic = iterator.next();
                if(topic.values.get("id").equals(subscription.values.get("id"))){
                    alreadySubscribed = true;
                    if(!"1".equals(subscribed)){
                        iterator.remove();
                    }
                    // Only the first matching id is handled, so a duplicate id further down the
                    // list is left untouched.
                    break;
                }
            }
            // new subscriptions go before the last entry of the topic list
            if(!alreadySubscribed && "1".equals(subscribed)){
                topics.add(topics.size()-1, subscription);
            }
            // The strip is redrawn even when nothing changed, for example for an unknown id that
            // is not subscribed.
            notifyDataSetChanged();
        }
    }
}
