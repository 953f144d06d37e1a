package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppFragment;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of one topic (all posts of the event without an "id" argument), fetched from the backend
 * and filtered by the six flags of the activity feed.
 */
public class TopicContentFragment extends AppFragment {
    private boolean showOrganizer = true, showSpeaker = true, showAttendee = true;
    private boolean showTwitter = true, showFacebook = true, showInstagram = true;
    private final List<JSONObject> posts = new ArrayList<>();
    private final List<JSONObject> shownPosts = new ArrayList<>();
    private RecyclerView.Adapter<PostViewHolder> adapter;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            showOrganizer = args.getBoolean("organizer", true);
            showSpeaker = args.getBoolean("speaker", true);
            showAttendee = args.getBoolean("attendee", true);
            showFacebook = args.getBoolean("facebook", true);
            showTwitter = args.getBoolean("twitter", true);
            showInstagram = args.getBoolean("instagram", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_topic_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (TextView) view.findViewById(R.id.tv_topic_posts_empty);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_topic_posts);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PostAdapter();
        list.setAdapter(adapter);
        loadPosts();
    }

    public void updateFilters(boolean organizer, boolean attendee, boolean speaker, boolean twitter, boolean facebook, boolean instagram) {
        showOrganizer = organizer;
        showAttendee = attendee;
        showSpeaker = speaker;
        showTwitter = twitter;
        showFacebook = facebook;
        showInstagram = instagram;
        showPosts();
    }

    /** The feed screen around this one; only a chosen topic (an "id" argument) comes from its strip. */
    private ActivityFeedFragment feedFragment() {
        if (getArguments() == null || getArguments().getString("id") == null)
            return null;
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof ActivityFeedFragment && fragment.getView() != null)
                return (ActivityFeedFragment) fragment;
        }
        return null;
    }

    private void loadPosts() {
        String path = "activityfeed/posts?eventid=" + UserSession.getInstance().getEventId();
        String topicId = getArguments() == null ? null : getArguments().getString("id");
        // The general topic is the whole feed of the event.
        if (!StringUtils.isEmpty(topicId) && !TopicRepository.TOPIC_ID_GENERAL.equals(topicId))
            path += "&topicid=" + topicId;
        new ApiRequest(getContext(), UrlBuilder.build(path), ApiRequest.HttpMethod.GET)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        ActivityFeedFragment feed = feedFragment();
                        if (feed != null) feed.showLoading();
                    }

                    @Override
                    protected void onSuccess(JSONArray array) {
                        super.onSuccess(array);
                        posts.clear();
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject post = array.optJSONObject(i);
                            if (post != null) posts.add(post);
                        }
                        done();
                    }

                    @Override
                    public void onError(String errorString) {
                        super.onError(errorString);
                        done();
                    }

                    private void done() {
                        if (getView() == null) return;
                        ActivityFeedFragment feed = feedFragment();
                        if (feed != null) feed.hideLoading();
                        showPosts();
                    }
                }).execute();
    }

    private boolean isShown(String type) {
        switch (type) {
            case "organizer": return showOrganizer;
            case "speaker": return showSpeaker;
            case "attendee": return showAttendee;
            case "twitter": return showTwitter;
            case "facebook": return showFacebook;
            case "instagram": return showInstagram;
            default: return true;
        }
    }

    private void showPosts() {
        if (adapter == null || getView() == null) return;
        shownPosts.clear();
        for (JSONObject post : posts) {
            if (isShown(post.optString("type")))
                shownPosts.add(post);
        }
        emptyView.setVisibility(shownPosts.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** Opens the post's image full screen with the poster's name and avatar. */
    private void openImage(JSONObject post) {
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", post.optString("firstname"));
        intent.putExtra("KEY_LAST_NAME", post.optString("lastname"));
        intent.putExtra("KEY_IMAGE_URL", post.optString("imageurl"));
        intent.putExtra("KEY_PROFILE_URL", post.optString("profileurl"));
        boolean slideIn = getArguments() == null || getArguments().getBoolean(EXTRA_SLIDE_IN, true);
        Navigator.navigate(getActivity(), intent, FullScreenImageFragment.class.getName(), "", Navigator.ActivityType.ActivityChild, true, slideIn);
    }

    private static class PostViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView, textView;
        private final ImageView imageView;

        PostViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_post_name);
            textView = (TextView) itemView.findViewById(R.id.tv_post_text);
            imageView = (ImageView) itemView.findViewById(R.id.iv_post_image);
        }
    }

    private class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_topic_post_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            final JSONObject post = shownPosts.get(position);
            holder.nameView.setText(StringUtils.joinNames(post.optString("firstname"), post.optString("lastname")));
            holder.textView.setText(post.optString("text"));
            String imageUrl = post.optString("imageurl");
            if (StringUtils.isEmpty(imageUrl)) {
                holder.imageView.setVisibility(View.GONE);
                holder.imageView.setOnClickListener(null);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(holder.imageView, imageUrl);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(post);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return shownPosts.size();
        }
    }
}
