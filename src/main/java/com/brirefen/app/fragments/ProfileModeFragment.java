/*
 * Lets the user pick a training program from the local programs table and saves that choice to the
 * server. A CursorLoader started in onResume fills the adapter and checks the row whose API id
 * matches the user's profile, while a row tap only stores that API id in mProgramId. The "next"
 * click writes mProgramId into the local profile. When the user moves from one program to a
 * different one, it first resets the level to 1 on the server and in local history, then sends the
 * user update. A successful update saves the user and switches to the home state, and onPause
 * cancels any pending call and destroys the loader.
 */
package com.brirefen.app.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.Program;
import com.brirefen.app.widgets.FontTextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileModeFragment extends ActionBarFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, Callback<Void> {

    // Inner classes
    private static class ProfileModeAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * Stays null until setPrograms is called; getCount then returns 0, so the list never asks
         * getItem or getView for a row.
         */
        private ArrayList<Program> mPrograms;

        public ProfileModeAdapter(Context pContext) {
            mContext = pContext;
        }

        @Override
        public int getCount() {
            return mPrograms != null ? mPrograms.size() : 0;
        }

        @Override
        public Object getItem(int pPosition) {
            return mPrograms.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            // The row id is the program's API id, not its position, and onItemClick depends on
            // this. For example, row 0 holding API id 7 reports pId 7.
            return mPrograms.get(pPosition).getApiId();
        }

        @Override
        public View getView(int pPosition, View pView, ViewGroup pParent) {
            if( pView == null ) {
                pView = LayoutInflater.from(mContext).inflate(R.layout.view_profile_mode_item, pParent, false);
                pView.setTag(new ProfileModeViewHolder(pView));
            }
            ProfileModeViewHolder vHolder = (ProfileModeViewHolder) pView.getTag();
            Program vProgram = mPrograms.get(pPosition);

            if( vHolder != null ) {
                vHolder.getLabel().setText(vProgram.getName());
            }
            Log.d(TAG, UserModel.getInstance().getUser().profil.programApiId + " // " + vProgram.getApiId());
            // Compares against the id saved in the local profile, not against mProgramId, so a tap
            // alone does not move this activated highlight.
            pView.setActivated(UserModel.getInstance().getUser().profil.programApiId == vProgram.getApiId());

            return pView;
        }

        public void setPrograms(ArrayList<Program> pPrograms) {
            mPrograms = pPrograms;
            // A non-empty list refreshes the rows; a null or empty list marks the data invalid
            // instead.
            if( mPrograms != null && mPrograms.size() > 0 ) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Looks up the row's child views once, when the row is inflated, and keeps them in the view's
     * tag for reuse when the row is recycled.
     */
    private static class ProfileModeViewHolder {

        private ImageView check;
        private FontTextView label;

        public ProfileModeViewHolder(View pView) {
            check = (ImageView) pView.findViewById(R.id.profile_mode_item_check);
            label = (FontTextView) pView.findViewById(R.id.profile_mode_item_label);
        }

        public ImageView getCheck() {
            return check;
        }

        public FontTextView getLabel() {
            return label;
        }

    }
    
    // Members
    private ProfileModeAdapter mAdapter;
    private ListView mList;
    private ProgressBar mProgress;
    private LinearLayout mStartContainer;

    /**
     * Both calls are kept so that onPause can cancel them. They are set back to null after
     * cancelling, so a second pause does nothing.
     */
    private Call<Void> mUpdate;
    private Call<Void> mUpdateLevel;
    /**
     * API id of the chosen program. It is seeded from the profile in onResume and overwritten by
     * each tap; 0 means nothing is chosen, and onClick then ignores the button.
     */
    private int mProgramId;
    /**
     * The column order fixes the cursor indexes read in onLoadFinished: 1 is program_id, 2 is
     * program_api_id and 3 is name.
     */
    private static String[] PROJECTION = new String[] {
            "_id", 
            "program_id", 
            "program_api_id",
            "name"
    };

    // Constants
    public static final String TAG = "ProfileModeFragment";

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_mode_title);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_mode, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Init views / list & adapter
        mList = (ListView) pView.findViewById(R.id.profile_mode_list);
        mList.setOnItemClickListener(this);
        mAdapter = new ProfileModeAdapter(getActivity());
        mList.setAdapter(mAdapter);

        mStartContainer = (LinearLayout) pView.findViewById(R.id.profile_mode_start_container);
        mProgress = (ProgressBar) pView.findViewById(R.id.profile_mode_progress);

        // Init listeners
        pView.findViewById(R.id.profile_mode_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load list
        mStartContainer.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);

        // Seeding from the profile lets "next" be pressed without a tap. The same id is then
        // resubmitted, and no level reset runs because the ids match.
        mProgramId = UserModel.getInstance().getUser().profil.programApiId;

        // Uses the activity's LoaderManager. onPause destroys the loader, so each resume runs a
        // fresh query through onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(Constants.LOADER_PROFILE_MODE, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int pId, Bundle pArgs) {
        // No selection and no sort order, so every program row comes back in the provider's
        // default order.
        return new CursorLoader(getActivity(), WorkoutProvider.PROGRAMS_URI, PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> pLoader, Cursor pData) {
        ArrayList<Program> vPrograms = new ArrayList<Program>();
        int i = 0;
        int index = 0;
        // An empty cursor leaves vPrograms empty, and setPrograms then invalidates the list.
        if( pData.moveToFirst() ) {
            while( !pData.isAfterLast() ) {
                // Create program
                Program vProgram = new Program();
                vProgram.setId(pData.getString(1));
                vProgram.setApiId(pData.getInt(2));
                vProgram.setName(pData.getString(3));
                // Add program to set
                vPrograms.add(vProgram);
                // Check if same as local
                if( UserModel.getInstance().getUser().profil.programApiId == vProgram.getApiId() ) {
                    // When several rows share the profile's id, the last one wins. When none
                    // match, index stays 0 and points at the first row.
                    index = i;
                }
                pData.moveToNext();
                i++;
            }
        }
        // Result to adapter
        mAdapter.setPrograms(vPrograms);
        // Set activation
        if( UserModel.getInstance().getUser().profil.programApiId != 0 ) {
            // A profile without a program (id 0) leaves every row unchecked. Otherwise index is
            // checked, which is row 0 if no row matched.
            mList.setItemChecked(index, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> pLoader) {
        // The list is dropped when the cursor goes away, and the adapter reports 0 rows.
        mAdapter.setPrograms(null);
    }

    @Override
    public void onClick(View pView) {
        // With no program chosen, the click changes nothing, not even the progress UI.
        if( mProgramId != 0 ) {
            // Update UI
            mStartContainer.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            // Update local data
            boolean vUpdateLevel = UserModel.getInstance().getUser().profil.programApiId != 0 && mProgramId != UserModel.getInstance().getUser().profil.programApiId;
            // Captured as final so the anonymous callback can restore it on failure.
            final int vPreviousProgramId = UserModel.getInstance().getUser().profil.programApiId;
            // The local profile takes the new id before any request is sent. A failed level reset
            // puts the previous id back, so that "next" tries the reset again.
            UserModel.getInstance().getUser().profil.programApiId = mProgramId;
            // Update server data
            if( vUpdateLevel ) {
                // Update level on api
                mUpdateLevel = BrirefenApi.getService().updateLevel(1);
                // On success, a TYPE_LEVEL history row with level 1 is inserted, which the
                // timeline shows as a program change. The local level is then set to 1, and only
                // after that is the user update sent.
                mUpdateLevel.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> pCall, Response<Void> pResponse) {
                        if( pResponse.isSuccess() ) {
                            // Insert to local
                            ContentValues vValues = new ContentValues();
                            vValues.put("type", HistoryItems.TYPE_LEVEL);
                            vValues.put("level", 1);
                            getActivity().getContentResolver().insert(WorkoutProvider.HISTO_URI, vValues);
                            // Update local user
                            UserModel.getInstance().getUser().setLevel(1);
                            // Call api
                            updateUser();
                        } else {
                            // A non-success response is routed through onFailure with a null call.
                            // The null passes the cancel check, so the toast is shown and the UI
                            // is restored.
                            onFailure(null, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> pCall, Throwable pT) {
                        Log.d(TAG, "update level error : " + pT);
                        // The previous id is put back before the cancel check, so a call cancelled
                        // by onPause also reverts the local profile.
                        UserModel.getInstance().getUser().profil.programApiId = vPreviousProgramId;
                        // A call cancelled by onPause: the screen is left, and onResume restores it.
                        if( pCall != null && pCall.isCanceled() ) return;
                        // Toast error
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();

                        mStartContainer.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                    }
                });
            } else {
                // The local profile already holds the new id when this update is sent.
                updateUser();
            }
        }
    }

    private void updateUser() {
        // The request options come from BrirefenApi, and the result arrives in this fragment's own
        // onResponse and onFailure.
        mUpdate = BrirefenApi.getService().updateUser(BrirefenApi.getInstance().getUpdateUserOptions());
        mUpdate.enqueue(this);
    }

    @Override
    public void onResponse(Call<Void> pCall, Response<Void> pResponse) {
        // On success the user is saved to preferences first, and only then does the screen change
        // to home.
        if( pResponse.isSuccess() ) {
            // Update local
            PreferencesManager.getInstance().saveUser();
            // Change fragment
            changeState(Constants.STATE_HOME);
        } else {
            // Treat error
            onFailure(null, null);
        }
    }

    @Override
    public void onFailure(Call<Void> pCall, Throwable pT) {
        // The program id written in onClick stays in the local profile here; only a failed level
        // reset puts the previous one back.
        Log.e(TAG, "update error : " + pT);
        // A call cancelled by onPause: the screen is left, and onResume restores it.
        if( pCall != null && pCall.isCanceled() ) return;
        // Reached with a null call when the server returned a non-success status, and with the
        // real call on network errors.
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        mStartContainer.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling makes Retrofit call onFailure with a cancelled call, which returns early
        // without a toast or UI changes.
        if( mUpdate != null ) {
            mUpdate.cancel();
            mUpdate = null;
        }
        if( mUpdateLevel != null ) {
            mUpdateLevel.cancel();
            mUpdateLevel = null;
        }

        // Destroying the loader makes initLoader in onResume build a new one.
        getActivity().getSupportLoaderManager().destroyLoader(Constants.LOADER_PROFILE_MODE);
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        // pId is the program's API id, because getItemId returns it; it is narrowed back to int.
        mProgramId = (int) pId;
    }

}
