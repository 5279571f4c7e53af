/*
 * Records, lists, plays and deletes the user's own voice clips. A tap on the record button runs
 * toggleRecord, which checks the microphone permission, starts a MediaRecorder writing to a
 * timestamped .3gp file and begins a one-second countdown driven by MyEncouragementHandler.
 * Recording ends after 30 ticks or on a second tap, and onPause or mute discard it. A kept clip is
 * named in a dialog and inserted through the content resolver as a TYPE_MINE row, which the
 * CursorLoader hands to MyEncouragementAdapter. The adapter's play and delete buttons call
 * mEncouragementCallback, which shares mPlayer and mCurrentPlay with stopPlaying, so at most one
 * clip plays at a time.
 */
package com.brirefen.app.fragments;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.Encouragements;
import com.brirefen.app.models.Constants;
import com.brirefen.app.widgets.FontTextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class MyEncouragementFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, EncouragementFragment.Mutable {

    private static final String TAG = "MyEncouragementFragment";
    /**
     * Request code for the microphone permission request made by toggleRecord.
     */
    public static final int PERMISSION_RECORD_AUDIO = 564;

    private ImageButton mRecordButton;
    private FontTextView mPressLabel;
    private VideoView mSpectrum;
    private ListView mList;

    /**
     * Non-null only while a recording runs. startRecord sets it back to null if prepare or start
     * fails, and toggleRecord reads that to tell that nothing started.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private MyEncouragementHandler mHandler;
    private MyEncouragementAdapter mAdapter;

    /**
     * File of the latest recording. It is kept after stopRecord so the save dialog, saveRecord and
     * deleteRecord all act on it.
     */
    private String mCurrentPath;
    private boolean mIsRecording = false;
    /**
     * Seconds elapsed in the current recording. startRecord sets it to -1 and the first updateTime
     * raises it to 0, so a clip stopped after 12 ticks stores duration 12 and a full one stores
     * 30.
     */
    private int mTimeCount;
    /**
     * _id of the clip now playing, or -1 when nothing plays.
     */
    private int mCurrentPlay = -1;

    /**
     * bindView relies on this column order and reads _id, title, duration and path by index 0 to
     * 3.
     */
    public static String[] PROJECTION = {
            "_id",
            "title",
            "duration",
            "path"
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance. onDestroy clears its weak link, after which any
        // queued tick is dropped.
        mHandler = new MyEncouragementHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_encouragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPressLabel = (FontTextView) view.findViewById(R.id.my_encouragement_press_label);

        mRecordButton = (ImageButton) view.findViewById(R.id.my_encouragement_record_button);
        mRecordButton.setOnClickListener(this);

        mSpectrum = (VideoView) view.findViewById(R.id.my_encouragement_spectrum);
        // The spectrum animation loops for as long as a recording runs; updateUI starts and pauses
        // it.
        mSpectrum.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        mSpectrum.setVideoURI(Uri.parse("android.resource://com.brirefen.app/raw/spectrum"));

        mList = (ListView) view.findViewById(R.id.my_encouragement_list);
        // The adapter starts with no cursor; onLoadFinished swaps in the rows from the loader.
        mAdapter = new MyEncouragementAdapter(getContext(), null, 0, mEncouragementCallback);
        mList.setAdapter(mAdapter);

        // Shows the idle state before the list loads: button unselected, spectrum hidden and the
        // press label set.
        updateUI();
        getLoaderManager().initLoader(Constants.LOADER_MY_ENCOURAGEMENT, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen discards an unfinished recording without offering to save it, and
        // stops playback.
        if (mIsRecording) {
            toggleRecord(false);
        }
        stopPlaying();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Once the reference is cleared, a tick already in the queue finds no fragment and
            // does nothing.
            mHandler.release();
            mHandler = null;
        }
    }

    private void updateUI() {
        mRecordButton.setSelected(mIsRecording);
        if (mIsRecording) {
            // Restarts the spectrum from its first frame and starts the countdown with the first
            // updateTime call.
            mSpectrum.seekTo(0);
            mSpectrum.start();
            updateTime();
        } else {
            mSpectrum.pause();
            mPressLabel.setText(getString(R.string.my_encouragement_press_label));
        }
        mSpectrum.setVisibility(mIsRecording ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateTime() {
        mTimeCount++;
        mPressLabel.setText(getString(R.string.my_encouragement_countdown, 30 - mTimeCount));
        // Ticks once a second until the count reaches 30, so the label runs from 30 down to 0. At
        // 30 the recording stops and the save dialog opens.
        if (mTimeCount < 30) mHandler.sendMessageDelayed(mHandler.obtainMessage(MyEncouragementHandler.MSG_UPDATE_TIME), 1000);
        else toggleRecord(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_encouragement_record_button:
                // The same button starts and stops recording. A stop from here always offers to
                // save.
                toggleRecord(true);
                break;
        }
    }

    private void toggleRecord(boolean saveRecord) {
        if (mIsRecording) {
            stopRecord(saveRecord);
        } else {
            // Without the permission, only the request is made and the method returns with the
            // state still idle. Recording then needs another tap once the permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permission request needed");
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD_AUDIO);
                return;
            }
            startRecord();
            // A null recorder means startRecord failed. Returning before the flip below keeps
            // mIsRecording and the button unchanged.
            if (mRecorder == null) return;
        }
        // Reached after a stop or a successful start. The flip and updateUI keep the button,
        // spectrum and countdown in step with mIsRecording.
        mIsRecording = !mIsRecording;
        updateUI();
    }

    private void startRecord() {
        // Any clip that is playing is stopped and its row highlight cleared before the microphone
        // opens.
        stopPlaying();
        mTimeCount = -1;
        mCurrentPath = getRecordingPath();
        mRecorder = new MediaRecorder();
        // The setters follow the order MediaRecorder requires: audio source, then output format,
        // then output file and encoder, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mCurrentPath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // No storage or a busy microphone: nothing records, and the screen stays idle.
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Returns null when external storage is not mounted. Otherwise it returns a path in the app's
     * encouragement folder on external storage, named by System.currentTimeMillis() with a .3gp
     * suffix.
     */
    private String getRecordingPath() {
        String path = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getContext().getPackageName() + "/encouragement/");
            // mkdirs creates the whole folder chain on first use.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + ".3gp");
            path = file.getAbsolutePath();
        }
        return path;
    }

    private void stopRecord(boolean saveRecording) {
        // Drops any pending countdown tick, so updateTime cannot run again after the recorder
        // stops.
        mHandler.removeCallbacksAndMessages(null);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any sound was taken: the file holds no clip, so it is not kept.
                saveRecording = false;
            }
            mRecorder.release();
            mRecorder = null;
        }

        // A discarded or empty clip has its file removed. Otherwise the file stays until the
        // dialog's Cancel deletes it or Save stores its row.
        if (!saveRecording) {
            deleteRecord(mCurrentPath);
        } else {
            showSaveDialog();
        }
    }

    private void deleteRecord(String path) {
        File tmpFile = new File(path);
        if (tmpFile.exists()) tmpFile.delete();
    }

    private void showSaveDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(getString(R.string.my_encouragement_save_title));
        alertDialog.setIcon(android.R.drawable.ic_menu_save);
        // Not cancelable, so the dialog closes only through Cancel, which deletes the file, or
        // through Save.
        alertDialog.setCancelable(false);

        View alertView = LayoutInflater.from(getContext()).inflate(R.layout.view_my_encouragement_save_dialog, null, false);
        final EditText input = (EditText) alertView.findViewById(R.id.my_encouragement_save_edit);
        alertDialog.setView(alertView);

// Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(R.string.my_encouragement_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord(mCurrentPath);
                dialog.dismiss();
            }
        });

// Setting Positive "Save" Button
        alertDialog.setPositiveButton(R.string.my_encouragement_dialog_save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveRecord(input.getText().toString());
                        dialog.dismiss();
                    }
                });

        // getButton is read only after show, because the buttons exist once the dialog is shown.
        // Save starts disabled.
        final AlertDialog dialog = alertDialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the title has at least one character, so saveRecord
                // never receives an empty title.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void saveRecord(String title) {
        ContentValues values = new ContentValues();
        values.put("type", Encouragements.TYPE_MINE);
        values.put("title", title);
        values.put("path", mCurrentPath);
        // Duration is the elapsed-seconds count from the countdown, between 0 and 30.
        values.put("duration", mTimeCount);
        values.put("active", 1);
        // The row has type TYPE_MINE, the type onCreateLoader filters on, which is how clips saved
        // here reach this list.
        getActivity().getContentResolver().insert(WorkoutProvider.ENCOURAGEMENTS_URI, values);
    }

    private MyEncouragementCallback mEncouragementCallback = new MyEncouragementCallback() {
        @Override
        public void playEncouragement(int id, String path) {
            // Read before stopPlaying, which resets mCurrentPlay to -1. A tap on the clip that is
            // playing therefore only stops it, and a tap on another clip switches to that one.
            final boolean isDifferent = id != mCurrentPlay;
            Log.d(TAG, "play : " + id + " // " + path + " // " + isDifferent);
            stopPlaying();
            if (isDifferent) {
                mCurrentPlay = id;

                // Only rows now on screen are children of the list. Each is matched by the id that
                // bindView stored in the row's tag.
                int count = mList.getChildCount();
                for (int i = 0; i < count; i++) {
                    View tParent = mList.getChildAt(i);
                    int cId = (int) tParent.getTag();
                    if (cId == id) {
                        tParent.findViewById(R.id.my_encouragement_item_player_button).setSelected(true);
                    }
                }

                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(path);
                    // When the clip ends, stopPlaying releases the player and clears the row
                    // highlight.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlaying();
                        }
                    });
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the path cannot be read, nothing plays and no row stays highlighted.
                    stopPlaying();
                }
            }
        }

        @Override
        public void deleteEncouragement(final int id, final String path) {
            // Playback stops before the confirmation dialog opens, so a clip about to be deleted
            // is not left playing.
            stopPlaying();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(R.string.my_encouragement_delete_dialog_title);
            alertDialog.setMessage(R.string.my_encouragement_delete_dialog_message);
            alertDialog.setCancelable(false);

            // Setting Negative "Cancel" Button
            alertDialog.setNegativeButton(getString(R.string.my_encouragement_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Setting Positive "Delete" Button
            alertDialog.setPositiveButton(getString(R.string.my_encouragement_dialog_delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The database row is removed by _id first, then the audio file at its
                            // path.
                            getContext().getContentResolver().delete(WorkoutProvider.ENCOURAGEMENTS_URI, "_id=?", new String[]{Integer.toString(id)});
                            deleteRecord(path);
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only TYPE_MINE rows are loaded. No sort order is passed.
        return new CursorLoader(getActivity(), WorkoutProvider.ENCOURAGEMENTS_URI, PROJECTION, "type =?",  new String[] {Integer.toString(Encouragements.TYPE_MINE)}, null );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor here, so it no longer reads from the cursor the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    private void stopPlaying() {
        // mList is null until onViewCreated has run.
        if (mList != null) {
            int count = mList.getChildCount();
            for (int i = 0; i < count; i++) {
                View tParent = mList.getChildAt(i);
                tParent.findViewById(R.id.my_encouragement_item_player_button).setSelected(false);
            }
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCurrentPlay = -1;
    }

    @Override
    public void mute() {
        // Stops playback and discards any recording in progress, as onPause does.
        stopPlaying();
        if (mIsRecording) {
            toggleRecord(false);
        }
    }


    /**
     * Delivers the one-second countdown ticks. It holds the fragment only through a weak
     * reference, so a queued tick does not keep the fragment alive.
     */
    private static class MyEncouragementHandler extends Handler {

        public static final int MSG_UPDATE_TIME = 10;

        private final WeakReference<MyEncouragementFragment> mWeakFragment;

        public MyEncouragementHandler(MyEncouragementFragment fragment) {
            mWeakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TIME:
                    MyEncouragementFragment frag = mWeakFragment.get();
                    // After release, or once the fragment is collected, the reference is null and
                    // the tick is dropped.
                    if (frag != null) frag.updateTime();
                    break;
            }
        }

        public void release() {
            mWeakFragment.clear();
        }
    }


    /**
     * Builds one row per clip from the cursor and sends play and delete taps to the callback given
     * at construction.
     */
    private static class MyEncouragementAdapter extends CursorAdapter {

        private final MyEncouragementCallback mCallback;
        private final LayoutInflater mInflater;

        public MyEncouragementAdapter(Context context, Cursor c, int flags, MyEncouragementCallback callback) {
            super(context, c, flags);
            mCallback = callback;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.view_my_encouragement_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            FontTextView tName = (FontTextView) view.findViewById(R.id.my_encouragement_item_name);
            tName.setText(cursor.getString(1));

            FontTextView tDuration = (FontTextView) view.findViewById(R.id.my_encouragement_item_duration);
            // The stored duration in seconds is shown through the same string as the recording
            // countdown.
            tDuration.setText(mContext.getString(R.string.my_encouragement_countdown, cursor.getInt(2)));

            final String path = cursor.getString(3);
            final int id = cursor.getInt(0);
            // The tag holds the _id that playEncouragement matches to highlight the playing row.
            // Recycled rows get a new tag on every bind.
            view.setTag(id);
            view.findViewById(R.id.my_encouragement_item_player_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "play click");
                    mCallback.playEncouragement(id, path);
                }
            });
            view.findViewById(R.id.my_encouragement_item_delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.deleteEncouragement(id, path);
                }
            });
        }
    }

    /**
     * The actions a row's buttons trigger, each given that row's _id and file path.
     */
    public interface MyEncouragementCallback {
        void playEncouragement(int id, String path);
        void deleteEncouragement(int id, String path);
    }
}
