/*
 * Shows a list of advice items from one category, keeping only those whose profile matches the
 * current user's program. onResume reads the category id from the arguments, filters that
 * category's advices, hands them to the adapter, logs a screen view and sets the title. Each row
 * binds a title and an image. A tap goes through the shared callback, which packs the advice
 * fields into a Bundle and asks for the advice detail state.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.advice.Advice;
import com.brirefen.app.models.advice.AdviceCategory;
import com.brirefen.app.models.advice.AdviceModel;
import com.brirefen.app.widgets.FontTextView;
import com.brirefen.app.widgets.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdviceListFragment extends ActionBarFragment {

    public static final String TAG = "AdviceListFragment";

    private AdviceListAdapter mAdapter;

    /**
     * Attaches the given arguments. Without Constants.EXTRA_ADVICE_CATEGORY_ID in them, onResume
     * loads nothing and leaves the title unset.
     */
    public static AdviceListFragment newInstance(Bundle args) {
        AdviceListFragment fragment = new AdviceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advice_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.advice_list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // mCallback is a field initializer, so it is set when the fragment is constructed and is
        // non-null by this point.
        mAdapter = new AdviceListAdapter(getActivity(), mCallback);
        recycler.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so it reflects the user's program each time the
        // screen comes back.
        if (getArguments() != null && getArguments().containsKey(Constants.EXTRA_ADVICE_CATEGORY_ID)) {
            AdviceCategory mCategory = AdviceModel.getInstance().getCategories().get(getArguments().getInt(Constants.EXTRA_ADVICE_CATEGORY_ID, 0));
            ArrayList<Advice> advices = new ArrayList<Advice>();
            // Keep only the advices matching the user's program
            for(Advice advice : mCategory.advices){
                // Advices with no profile are dropped. A match is an exact int comparison, so an
                // advice with profile id 3 is kept only when the user's programApiId is 3.
                if(advice.profil != null && advice.profil.id == UserModel.getInstance().getUser().profil.programApiId){
                    advices.add(advice);
                }
            }
            mAdapter.setAdvices(advices);
            // The category name is formatted into the stats page pattern, so each category reports
            // its own screen name.
            StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_ADVICE_CATEGORY, mCategory.name));
            setTitle(mCategory.name);
        }
    }

    // CALLBACK
    private AdviceListHolderCallback mCallback = new AdviceListHolderCallback() {
        @Override
        public void onClick(Advice advice) {
            Bundle args = new Bundle();
            args.putInt(Constants.EXTRA_ADVICE_ID, advice.id);
            args.putString(Constants.EXTRA_ADVICE_TITLE, advice.title);
            args.putString(Constants.EXTRA_ADVICE_SUMMARY, advice.summary);
            // A missing media object gives a null image URL extra instead of dereferencing null.
            args.putString(Constants.EXTRA_ADVICE_IMAGE_URL, advice.media != null ? advice.media.url : null);
            args.putString(Constants.EXTRA_ADVICE_URL, advice.adviceUrl);
            changeState(Constants.STATE_ADVICE, args);
        }
    };

    public interface AdviceListHolderCallback{
        public void onClick(Advice advice);
    }

    // ADAPTER
    private static class AdviceListAdapter extends RecyclerView.Adapter<AdviceListItemHolder> {

        private final Context mContext;
        private List<Advice> mAdvices;
        private AdviceListHolderCallback mCallback;

        /**
         * The class is static, so it holds no implicit fragment reference. The context inflates
         * rows and the callback is passed to every holder. The list stays null until setAdvices is
         * called.
         */
        public AdviceListAdapter(Context context, AdviceListHolderCallback callback){
            mContext = context;
            mCallback = callback;
        }

        @Override
        public AdviceListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_advice_list_item, parent, false);
            return new AdviceListItemHolder(view, mCallback);
        }

        @Override
        public void onBindViewHolder(AdviceListItemHolder holder, int position) {
            final Advice advice = mAdvices.get(position);

            holder.getText().setText(advice.title);

            try {
                // The image loads only when the row has an image view and a non-empty URL.
                // Otherwise the view is cleared of what a recycled row last showed.
                if (holder.getImage() != null && advice.media != null && advice.media.url != null && !advice.media.url.isEmpty()) {
                    holder.getImage().setImageURL(new URL(advice.media.url), true, null);
                } else if (holder.getImage() != null) {
                    holder.getImage().setImageDrawable(null);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged. Binding continues, so the advice is still stored
                // for clicks.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows are recycled, so the holder's advice must be replaced on every bind. The click
            // listener reads it at tap time.
            holder.setAdvice(advice);

        }

        @Override
        public int getItemCount() {
            // Before the first setAdvices the list is null and the adapter reports zero rows.
            return mAdvices != null ? mAdvices.size() : 0;
        }

        public void setAdvices(List<Advice> advices) {
            // The list is kept by reference, not copied, and notifyDataSetChanged rebinds every
            // visible row.
            mAdvices = advices;
            notifyDataSetChanged();
        }
    }

    // HOLDER
    private static class AdviceListItemHolder extends RecyclerView.ViewHolder {

        private PhotoView mImage;
        private FontTextView mText;

        private Advice mAdvice;

        /**
         * The listener is attached once per view and reads mAdvice when tapped, so it follows
         * whatever the last bind set. A tap before any bind passes null.
         */
        public AdviceListItemHolder(View itemView, final AdviceListHolderCallback callback) {
            super(itemView);

            mImage = (PhotoView) itemView.findViewById(R.id.advice_list_item_image);
            mText = (FontTextView) itemView.findViewById(R.id.advice_list_item_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onClick(mAdvice);
                }
            });

        }

        public PhotoView getImage() {
            return mImage;
        }

        public FontTextView getText() {
            return mText;
        }

        public void setAdvice(Advice advice) {
            mAdvice = advice;
        }
    }


}
