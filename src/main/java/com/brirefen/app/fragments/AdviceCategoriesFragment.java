/*
 * Shows the list of advice categories and moves to the advice-list state when one is tapped. The
 * categories live in the AdviceModel singleton, not in the adapter. onResume uses them if already
 * loaded; otherwise it requests them through Retrofit, stores the body in the model and refreshes
 * the list. The pending request is cancelled in onPause. The adapter reads the model on every bind
 * and count, so the model must be updated before notifyDataSetChanged.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.advice.AdviceCategory;
import com.brirefen.app.models.advice.AdviceModel;
import com.brirefen.app.widgets.FontTextView;
import com.brirefen.app.widgets.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdviceCategoriesFragment extends ActionBarFragment implements Callback<List<AdviceCategory>> {

    public static final String TAG = "AdviceCategoriesFrag";
    private RecyclerView mRecycler;
    private AdviceCategoriesAdapter mAdapter;
    private ProgressBar mProgress;
    /**
     * Set when onResume starts a request; onPause cancels it and sets it back to null.
     */
    private Call<List<AdviceCategory>> mGetCategories;

    /**
     * Sends the tapped adapter position, not a field of the category, under
     * EXTRA_ADVICE_CATEGORY_ID. The value is therefore an index into AdviceModel's category list;
     * tapping the third row sends 2.
     */
    private AdviceCategoryHolderCallback mHolderCallback = new AdviceCategoryHolderCallback() {
        @Override
        public void onClick(int pos) {
            Bundle args = new Bundle();
            args.putInt(Constants.EXTRA_ADVICE_CATEGORY_ID, pos);
            changeState(Constants.STATE_ADVICE_LIST, args);
        }
    };

    @Override
    void initActionBar() {
        // A top-level screen, so the toggle opens the drawer instead of going back.
        setMode(ACTIONBAR_MODE.DRAWER);
        setTitle(R.string.advice_categories_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advice_categories, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgress = (ProgressBar) view.findViewById(R.id.advice_categories_progress);
        mRecycler = (RecyclerView) view.findViewById(R.id.advices_categories_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts out reading whatever the model holds. getItemCount gives 0 until
        // categories exist, so the list is blank until data arrives.
        mAdapter = new AdviceCategoriesAdapter(getActivity(), mHolderCallback);
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including a return from the advice list.
        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_ADVICE_CATEGORIES);

        // Update UI if Model is ok
        if (AdviceModel.getInstance().getCategories() != null &&
                AdviceModel.getInstance().getCategories().size() > 0) {
            updateUI();

        // Update Model & UI both
        } else {
            // The progress bar stays visible until a response. An error status or a failure hides
            // it and shows a message.
            mProgress.setVisibility(View.VISIBLE);
            // A fresh Call is built each time, since a Retrofit Call instance can be enqueued only
            // once.
            mGetCategories = BrirefenApi.getService().getAdviceCategories();
            mGetCategories.enqueue(this);
        }
    }

    private void updateUI() {
        // Hides the progress bar and rebinds every row from the model.
        mProgress.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGetCategories != null) {
            // Cancelling makes Retrofit report the call through onFailure with isCanceled() true.
            // That method returns early, so a paused screen shows no error toast.
            mGetCategories.cancel();
            mGetCategories = null;
        }
    }

    @Override
    public void onResponse(Call<List<AdviceCategory>> call, Response<List<AdviceCategory>> response) {
        // True for HTTP 2xx codes. A 404 or 500 reaches the else branch and is handled like a
        // network failure.
        if (response.isSuccess()) {
            // The model is set before updateUI because the adapter reads it directly. An empty
            // body list is stored as well, and since it is empty the next resume fetches again.
            AdviceModel.getInstance().setCategories(response.body());
            updateUI();
        } else {
            // Passes null as the Throwable; onFailure never reads it.
            onFailure(call, null);
        }
    }

    @Override
    public void onFailure(Call<List<AdviceCategory>> call, Throwable t) {
        // A request cancelled by onPause is sent again at the next resume.
        if (call.isCanceled()) return;
        // For a real failure, the spinner is hidden and a generic error toast is shown. The list
        // keeps whatever the model already held.
        mProgress.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    /**
     * Caches the row's image and title views so each bind avoids findViewById.
     */
    private static class AdviceCategoriesHolder extends RecyclerView.ViewHolder{

        private PhotoView mImage;
        private FontTextView mTitle;

        public AdviceCategoriesHolder(View itemView, final AdviceCategoryHolderCallback callback) {
            super(itemView);
            mImage = (PhotoView) itemView.findViewById(R.id.advice_category_item_image);
            mTitle = (FontTextView) itemView.findViewById(R.id.advice_category_item_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it reflects the row's
                    // current place, not its place when the holder was created.
                    callback.onClick(getAdapterPosition());
                }
            });
        }

        public PhotoView getImage() {
            return mImage;
        }

        public FontTextView getTitle() {
            return mTitle;
        }
        
    }

    /**
     * Keeps no list of its own: item count and contents come from AdviceModel on each call.
     */
    private static class AdviceCategoriesAdapter extends RecyclerView.Adapter<AdviceCategoriesHolder> {

        private final Context mContext;
        private final AdviceCategoryHolderCallback mHolderCallback;

        public AdviceCategoriesAdapter(Context context, AdviceCategoryHolderCallback callback) {
            mContext = context;
            mHolderCallback = callback;
        }

        @Override
        public AdviceCategoriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_advice_category_item, parent, false);
            return new AdviceCategoriesHolder(v, mHolderCallback);
        }

        @Override
        public void onBindViewHolder(AdviceCategoriesHolder holder, int pos) {
            // pos stays in range because getItemCount reported the size of this same list.
            AdviceCategory category = AdviceModel.getInstance().getCategories().get(pos);

            // Set Title
            holder.getTitle().setText(category.name);

            // Set Image if available
            try {
                // The title is already set, so a malformed URL only logs a stack trace and the row
                // still shows its name.
                holder.getImage().setImageURL(new URL(category.media.url), true, null);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Returns 0 while the model's category list is null, keeping the list empty before the
            // first successful response.
            return AdviceModel.getInstance().getCategories() != null ?
                    AdviceModel.getInstance().getCategories().size() : 0;
        }
    }

    /**
     * Lets the static holder report clicks to the fragment without being an inner class of it.
     */
    public interface AdviceCategoryHolderCallback {

        void onClick(int pos);

    }
}
