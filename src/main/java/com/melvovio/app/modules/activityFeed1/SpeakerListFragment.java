/*
 * Lists speakers in a two-column grid, each with a follow or unfollow button, and offers a Next
 * action that leads to topic selection or the activity feed. onCreate starts a LoadSpeakersTask,
 * which caches the follow labels and loads speaker rows off the main thread through
 * TopicRepository. It then hands them to showSpeakers through forwardSpeakers. Both the task and
 * the adapter reach the retained fragment only through weak references. Tapping a status button
 * runs TopicRepository.toggleFollow on a new thread with the adapter as callback, and onComplete
 * flips the row's Following value and rebinds the list.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextBinder;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.app.views.GridSpacingDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.lang.ref.WeakReference;
import java.util.List;

import database.Database;
import settings.AppSettings;

public class SpeakerListFragment extends AppFragment {
    /** The id of the Next menu item, added in onCreateOptionsMenu and handled in onOptionsItemSelected. */
    private static final int NEXT_MENU_ID = 111;
    /**
     * The load started in onCreate; it is cancelled and cleared in onDestroy.
     */
    private LoadSpeakersTask loadTask;
    /**
     * Read from the arguments only to log which launcher opened this screen.
     */
    private String launcherId;
    private RecyclerView recyclerView;
    /**
     * Read from settings in onViewCreated and handed to the adapter, which colours each row's text
     * with it.
     */
    private int textColor;
    /**
     * Both labels are written by LoadSpeakersTask on its background thread. While they are null,
     * the adapter reads the settings directly.
     */
    private String unfollowLabel;
    private String followLabel;

    /**
     * Hides the spinner and shows either the no-content view or the grid. A null list and an empty
     * list both count as no content, which also covers a load that returned or was cancelled with
     * null.
     */
    private void showSpeakers(List<DataRow> speakers) {
        if (getView() == null) return;
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        if (speakers == null || speakers.isEmpty()) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // The layout manager and the spacing decoration are both given a span count of 2, and
            // the two must match if either changes.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            recyclerView.setLayoutManager(layoutManager);
            SpeakerAdapter adapter = new SpeakerAdapter(this, speakers, textColor);
            recyclerView.addItemDecoration(new GridSpacingDecoration(2, 24));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Delivers loaded rows to showSpeakers. LoadSpeakersTask calls it both on completion and on
     * cancellation.
     */
    static void forwardSpeakers(SpeakerListFragment fragment, List<DataRow> speakers) {
        fragment.showSpeakers(speakers);
    }

    /**
     * Picks the next screen by topic count. With at least one topic it opens topic selection, and
     * with 0 it goes straight to the activity feed. Each screen has its own title key, resolved
     * through AppSettings.
     */
    private void openNextScreen() {
        TopicRepository repository = new TopicRepository();
        String fragmentName;
        String title;
        int count = repository.getTopicCount();
        if (count > 0) {
            fragmentName = Navigator.SELECT_TOPICS;
            title = "activityfeed_title_selecttopics";
        } else {
            fragmentName = Navigator.ACTIVITY_FEED;
            title = "activityfeed_label_activity_feed";
        }
        // The current session's event row decides the last navigation flag. Only an exact
        // launcherview of slidein makes it false. A missing column reads as an empty string, so
        // the flag is true.
        String launcherView = Database.getRow("events", "id", UserSession.getInstance().getEventId()).getString("launcherview", "");
        boolean slidein = launcherView.equals("slidein");
        Navigator.navigate(getActivity(), new Intent(), fragmentName, AppSettings.getString(title), Navigator.ActivityType.ActivityChild, true, !slidein);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreen("103", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu is what makes the Next item appear. Retaining the instance keeps the
        // loaded labels and the running task across configuration changes instead of recreating
        // the fragment.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // Any earlier task is cancelled and replaced, so only one load is in flight for this
        // fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadSpeakersTask(this);
        loadTask.execute();
        // Without arguments, launcherId stays null and no launcher event is logged.
        if (getArguments() != null) {
            launcherId = getArguments().getString("launcherid", null);
            EventTracker.Tracker.logEvent("launcher", launcherId, "followspeaker");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Next always shows as an action rather than in the overflow, and its label comes from the
        // form_action_next setting.
        menu.add(0, NEXT_MENU_ID, 0, AppSettings.getString("form_action_next")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_speaker, container, false);
        // The RecyclerView is kept in a field because showSpeakers fills it later, when the load
        // finishes.
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_speaker);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a load that is still running. onCancelled still
        // forwards its rows, but onDestroyView has already run by now, so getView() is null and
        // showSpeakers returns early.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The RecyclerView is dropped with the view. showSpeakers runs only while getView() is
        // non-null, so this field is never read after it is cleared.
        recyclerView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, Next included, still goes to super, and super's result is returned.
        if (item.getItemId() == NEXT_MENU_ID) {
            openNextScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is a TCActivity.
        if (getActivity() instanceof TCActivity) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(AppSettings.getString("activityfeed_title_selectspeakers"));
        }
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setText(AppSettings.getString("activityfeed_label_speakers_instruction_text"));
        UiUtils.applyFonts((ViewGroup) view);
        textColor = AppSettings.getColor("textcolor");
        tvMessage.setTextColor(textColor);
        // The no-content text is bound now, although that view is shown only by showSpeakers.
        TextBinder.setText(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
    }

    /**
     * Finds the row's views once per created holder and applies fonts and the shared text colour
     * there. onBindViewHolder then only sets content, visibility and the status button styling.
     */
    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatarView;
        private TextView initialView;
        private TextView nameView;
        private TextView positionView;
        private TextView statusView;

        public SpeakerViewHolder(View itemView, int textColor) {
            super(itemView);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initialView = (TextView) itemView.findViewById(R.id.tv_initial);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
            UiUtils.applyFonts((ViewGroup) itemView);
            initialView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            positionView.setTextColor(textColor);
            statusView.setTextColor(textColor);
        }
    }

    /**
     * Binds speaker rows and owns the follow toggle. It is the click listener for every status
     * button and also the callback that TopicRepository reports to.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, TopicRepository.TopicSubscribeCallback {
        private WeakReference<SpeakerListFragment> fragmentRef;
        private List<DataRow> speakers;
        /**
         * Read once per adapter and used as the content description of each loaded avatar.
         */
        private String imageDescription = AppSettings.getString("general_label_image");
        private int textColor;

        public SpeakerAdapter(SpeakerListFragment fragment, List<DataRow> speakers, int textColor) {
            super();
            this.speakers = speakers;
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            DataRow row = speakers.get(position);
            String firstName = row.getString("firstname");
            String lastName = row.getString("name");
            // Initials here come from the joined full name, not from the two name parts
            // separately.
            String fullName = StringUtils.joinNames(firstName, lastName);
            String imageUrl = row.values.get("imageurl");
            if (StringUtils.isEmpty(imageUrl)) {
                holder.avatarView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtils.getInitials(fullName));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                // The avatar image is loaded only while the fragment is still referenced, though
                // the avatar view is shown either way.
                if (fragmentRef.get() != null) {
                    ImageLoader2.loadImage(holder.avatarView, imageUrl, R.drawable.icon_exhibitors);
                }
                holder.avatarView.setContentDescription(imageDescription);
            }
            // The name goes through Html.fromHtml, so markup in stored names is rendered. The
            // version check picks the overload that takes FROM_HTML_MODE_LEGACY on N and later.
            StringBuilder nameStringBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(fullName)) {
                nameStringBuilder.append(fullName);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.nameView.setText(Html.fromHtml(nameStringBuilder.toString()));
            } else {
                holder.nameView.setText(Html.fromHtml(nameStringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // The position line is Function and Company joined by a comma, skipping empty parts.
            // For example, Function Chair with no Company gives Chair, both set gives Chair,
            // Board, and both empty hides the view.
            StringBuilder positionBuilder = new StringBuilder();
            String function = row.values.get("Function");
            if (!StringUtils.isEmpty(function)) {
                positionBuilder.append(function);
            }
            String company = row.values.get("Company");
            if (!StringUtils.isEmpty(company)) {
                if (!StringUtils.isEmpty(positionBuilder.toString())) {
                    positionBuilder.append(", ");
                }
                positionBuilder.append(company);
            }
            if (StringUtils.isEmpty(positionBuilder.toString())) {
                holder.positionView.setVisibility(View.GONE);
            } else {
                holder.positionView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.positionView.setText(Html.fromHtml(positionBuilder.toString()));
                } else {
                    holder.positionView.setText(Html.fromHtml(positionBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));

                }
            }
            // Styling applies only when the status view's background is a GradientDrawable.
            // Otherwise its text and colours stay as they were, and only the listener and tag
            // below are bound.
            Drawable drawable = holder.statusView.getBackground();
            if (drawable instanceof GradientDrawable) {
                String isFollowing = row.values.get("Following");
                // Only the exact value 1 counts as following. A missing, empty or any other value
                // shows the Follow state: white fill with the button colour for outline and text.
                if (StringUtils.isEmpty(isFollowing) || !"1".equals(isFollowing)) {
                    // The preloaded label is used when set, otherwise the setting is read. With
                    // the fragment gone, the text is left as it was.
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().followLabel != null) {
                            holder.statusView.setText(fragmentRef.get().followLabel);
                        } else {
                            holder.statusView.setText(AppSettings.getString("activityfeed_action_follow"));
                        }
                    }
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setStroke(2, AppSettings.getColor("buttonBackgroundColor"));
                    holder.statusView.setTextColor(AppSettings.getColor("buttonBackgroundColor"));
                } else {
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().unfollowLabel != null) {
                            holder.statusView.setText(fragmentRef.get().unfollowLabel);
                        } else {
                            holder.statusView.setText(AppSettings.getString("activityfeed_action_unfollow"));
                        }
                    }
                    // In the Following state, the fill and outline both use the button colour and
                    // the text uses textcolorButtons.
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(AppSettings.getColor("buttonBackgroundColor"));
                    gradientDrawable.setStroke(2, AppSettings.getColor("buttonBackgroundColor"));
                    holder.statusView.setTextColor(AppSettings.getColor("textcolorButtons"));
                }
            }
            // The row is stored as the tag so onClick can tell which speaker was tapped. It is
            // reset on every bind because holders are recycled.
            holder.statusView.setOnClickListener(this);
            holder.statusView.setTag(row);
        }

        @Override
        public void onClick(View view) {
            // Only taps on the status button are handled, and the application context is passed to
            // the toggle rather than the fragment's context.
            if (view.getId() == R.id.tv_status) {
                if (fragmentRef.get() != null) {
                    Object tag = view.getTag();
                    if (tag instanceof DataRow) {
                        Context applicationContext = fragmentRef.get().getContext().getApplicationContext();
                        DataRow row = (DataRow) tag;
                        toggleFollow(applicationContext, row, this);
                    }
                }
            }
        }

        /**
         * Starts a new background thread for each tap, and the repository reports back through the
         * given callback, here the adapter itself.
         */
        private void toggleFollow(final Context context, final DataRow row, final TopicRepository.TopicSubscribeCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new TopicRepository().toggleFollow(context, row, callback);
                }
            }).start();
        }

        @Override
        public void onComplete(Object ctx, Object follow) {
            if (ctx != null && follow != null) {
                DataRow row = null;
                if (ctx instanceof DataRow) {
                    row = (DataRow) ctx;
                }
                boolean succeeded = false;
                if (follow instanceof Boolean) {
                    succeeded = (boolean) follow;
                }
                if (succeeded) {
                    // Invert the row's follow flag and refresh the list
                    String value = row.values.get("Following");
                    boolean notFollowing = false;
                    // This is the same test as in onBindViewHolder. 1 becomes 0, and every other
                    // value, including a missing one, becomes 1.
                    if (!(!StringUtils.isEmpty(value) && "1".equals(value))) {
                        notFollowing = true;
                    }
                    if (notFollowing) {
                        row.values.put("Following", "1");
                    } else {
                        row.values.put("Following", "0");
                    }
                    // The whole list rebinds, so the button restyles from the updated Following
                    // value.
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_speaker_list_item, parent, false);
            return new SpeakerViewHolder(itemView, textColor);
        }

        @Override
        public int getItemCount() {
            // A null list reports 0 items.
            return speakers == null ? 0 : speakers.size();
        }
    }

    /**
     * Loads speaker rows in the background and forwards them on the main thread. Holding the
     * fragment weakly lets it be collected while a load runs.
     */
    private static class LoadSpeakersTask extends AsyncTask<Void, Void, List<DataRow>> {
        private WeakReference<SpeakerListFragment> fragmentRef;

        public LoadSpeakersTask(SpeakerListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... voids) {
            // Returns null when the fragment is gone, which showSpeakers would treat as no
            // content.
            if (fragmentRef.get() == null) {
                return null;
            }
            // The labels are cached on the fragment before the load, so rows bound after delivery
            // can use them without reading settings.
            fragmentRef.get().unfollowLabel = AppSettings.getString("activityfeed_action_unfollow");
            fragmentRef.get().followLabel = AppSettings.getString("activityfeed_action_follow");
            return new TopicRepository().loadSpeakers(fragmentRef.get().getContext());
        }

        @Override
        protected void onPostExecute(List<DataRow> rows) {
            super.onPostExecute(rows);
            if (fragmentRef.get() == null) return;
            SpeakerListFragment.forwardSpeakers(fragmentRef.get(), rows);
        }

        @Override
        protected void onCancelled(List<DataRow> rows) {
            super.onCancelled(rows);
            if (fragmentRef.get() == null) return;
            SpeakerListFragment.forwardSpeakers(fragmentRef.get(), rows);
        }
    }
}
