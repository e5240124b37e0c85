/*
 * Keeps a locally cached JSON object in step with one JSON file on Google Drive, stored in the app
 * folder or, when useRootFolder is set, the user's root folder. Once
 * onSignedInToGooglePlayServices builds the Drive clients, a Handler loop keeps requesting a Drive
 * sync. The first successful sync runs a chain that finds or creates the file, attaches a change
 * listener and compares its content with the cache. put updates the cache and then rewrites the
 * whole remote file through a read-open, reopen-for-write and commit chain. A comparison either
 * goes to the delegate or is settled by chooseLocalJson, and mChangeWasCommitted mutes change
 * events between a local commit and the next sync tick.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.DriveStatusCodes;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All Drive work runs as chained Tasks whose callbacks read and write the fields below. put and
 * fileContentHasChanged check isSignedInWithFile before touching Drive, but chooseRemoteJson and
 * chooseLocalJson do not, so they need sign-in and a known mDriveFile first.
 */
public class GoogleDriveAgent extends AppLifeCycleDelegate {
    private static final String TAG = GoogleDriveAgent.class.getSimpleName();
    /**
     * The local source of truth: put and get go through it, and every upload writes its whole
     * toString form, not only the changed keys.
     */
    private final CachedJson mCachedJson;
    private final Activity mActivity;
    private DriveResourceClient mDriveResourceClient;
    private DriveClient mDriveClient;
    /**
     * Stays null until the file is found by updateDriveFileFromMetadataBuffer or made by
     * createNewAppDataFile, and while null no remote write or re-read is started.
     */
    private DriveFile mDriveFile;
    private final GoogleDriveAgentDelegate mDelegate;
    private final boolean mUseRootFolder;
    /**
     * Set only by updateDriveFileFromMetadataBuffer, even when no exact title match is found.
     * While it is false, each successful sync tick runs ensureFileExists again, and creating a new
     * file does not set it.
     */
    private boolean mWasFileChecked;
    private ListenerToken mDriveFileListenerToken;
    /**
     * Set to true just before a commit and back to false at the start of each sync tick, so change
     * events raised in between are logged and ignored.
     */
    private boolean mChangeWasCommitted;
    private Handler mHandler;
    private Runnable mRunnableCode;
    /**
     * Milliseconds between sync ticks. A rate-limit failure doubles it up to mMaxSyncDelay: 60000,
     * then 120000, 240000 and 480000, where it stays. Nothing in this class lowers it again.
     */
    private int mSyncDelay = 60*1000;

    /**
     * Used as the query filter, as the title of a newly created file and as the exact match
     * required when choosing among query results.
     */
    private static final String APP_DATA_FILE_NAME = "appCrossDeviceData.json";
    /**
     * Conflict keys followed by the keys from Utils.getJsonsMutuallyExclusiveKeys, set by each
     * comparison. They are passed to the delegate and reused by onUpdate after a choose call, and
     * stay null until the first comparison.
     */
    private String[] mCurrentKeysChanged;

    /**
     * Tells the delegate why onDiffDeteceted was called; compareJsonsAndNotify passes only
     * REMOTE_CHANGED_DETECTED.
     */
    enum Reason {
        REMOTE_CHANGED_DETECTED,
    };

    /**
     * Makes no Drive calls; the Drive clients and the file handle are set up later, after sign-in.
     */
    public GoogleDriveAgent(Activity activity, GoogleDriveAgentDelegate delegate,
                            boolean useRootFolder)
    {
        mActivity = activity;
        mCachedJson = new CachedJson(mActivity);
        mDelegate = delegate;
        mUseRootFolder = useRootFolder;
        mWasFileChecked = false;
        mDriveFileListenerToken = null;
        // With the root folder, getFolderTask searches and creates the file in the user's visible
        // Drive root instead of the app folder.
        if (mUseRootFolder) {
            Log.w(TAG, "WARNING: YOU ARE IN TEST MODE. In the current configuration the user will be able to see and modify the files we create. For production please have useRootFolder set to false.");
        }
        mChangeWasCommitted = false;
    }

    /**
     * Needs a non-null mDriveFile and mDriveResourceClient. put and fileContentHasChanged check
     * this through isSignedInWithFile before calling it.
     */
    private Task<DriveContents> getRemoteFileIfRemoteFileExistsTask() {
        return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
    }

    /**
     * Drive contents opened read-only cannot be written, so this step discards them and reopens
     * the same file by its DriveId in MODE_WRITE_ONLY before mWriteToCloudTask writes to it. If
     * the earlier open failed, getResult() throws and the whole write chain fails.
     */
    private final Continuation<DriveContents, Task<DriveContents>> mReopenForWrite = new Continuation<DriveContents, Task<DriveContents>>() {
        @Override
        public Task<DriveContents> then(@NonNull Task<DriveContents> task) throws Exception {
            final DriveContents driveContents = task.getResult();
            Log.v(TAG, "mReopenForWrite::open for write");
            DriveFile driveFile = driveContents.getDriveId().asDriveFile();
            mDriveResourceClient.discardContents(driveContents);
            return mDriveResourceClient.openFile(driveFile, DriveFile.MODE_WRITE_ONLY);
        }
    };

    /**
     * Handles three cases. If no file is known and the query found nothing, it creates one.
     * Otherwise it keeps the oldest exact title match and opens it read-only, or fails the chain
     * when there is still no file. Each path releases the buffer after the last use of its
     * entries.
     */
    private final Continuation<MetadataBuffer, Task<DriveContents>> mEnsureRemoteFileExistsTask = new Continuation<MetadataBuffer, Task<DriveContents>>() {
        // The lock is this Continuation instance, so two discovery chains cannot run this step at
        // the same time.
        synchronized
        @Override
        public Task<DriveContents> then(@NonNull Task<MetadataBuffer> task) throws Exception {
            final MetadataBuffer metadataBuffer = task.getResult();
            // A known mDriveFile with an empty result takes the else branch: the update returns
            // early and the known file is opened again.
            if (mDriveFile == null && metadataBuffer.getCount() == 0) {
                metadataBuffer.release();
                return createNewAppDataFile();
            }
            else {
                updateDriveFileFromMetadataBuffer(metadataBuffer);
                if (mDriveFile == null) {
                    metadataBuffer.release();
                    throw new Exception("failed to open drive file");
                }
                // The file is opened before release because mDriveFile was derived from an entry
                // in the buffer.
                Task<DriveContents> driveContentsTask = mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
                metadataBuffer.release();
                return driveContentsTask;
            }
        }
    };

    @NonNull
    private Task<DriveContents> createNewAppDataFile() {
        Log.v(TAG, "mEnsureRemoteFileExistsTask:: no files named " + APP_DATA_FILE_NAME + " found. will create new one.");
        final Task<DriveFolder> rootFolderTask = getFolderTask();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        return Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {
                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents contents = createContentsTask.getResult();
                        OutputStream outputStream = contents.getOutputStream();
                        Writer writer = new OutputStreamWriter(outputStream);
                        // An empty JSON object, so the first load of a new file parses to {} and
                        // not to null.
                        writer.write("{}");
                        writer.close();

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(APP_DATA_FILE_NAME)
                                .setMimeType("application/json")
                                .setStarred(false)
                                .build();

                        return mDriveResourceClient.createFile(parent, changeSet, contents);
                    }
                })
                .continueWithTask(new Continuation<DriveFile, Task<DriveContents>>() {
                    @Override
                    public Task<DriveContents> then(@NonNull Task<DriveFile> task) throws Exception {
                        Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
                        // mDriveFile is set here, but mWasFileChecked is not, so the next
                        // successful sync queries the folder again.
                        mDriveFile = task.getResult();

                        mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(), new OnChangeListener() {
                            @Override
                            public void onChange(ChangeEvent changeEvent) {
                                Log.v(TAG, "onChange - " + changeEvent.toString());
                                // Events caused by this agent's own commits arrive while the flag
                                // is true and are skipped, so only changes from elsewhere start a
                                // re-read.
                                if (!mChangeWasCommitted)
                                {
                                    if (changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged())
                                    {
                                        fileContentHasChanged();
                                    }
                                }
                                else
                                {
                                    Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                                }
                            }
                        }).addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                            @Override
                            public void onSuccess(ListenerToken listenerToken) {
                                mDriveFileListenerToken = listenerToken;
                                Log.v(TAG, "Added Listener to file ");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.v(TAG, "Failed to add Listener to file ");
                            }
                        });

                        // Handing back read-only contents lets ensureFileExists go on to
                        // mLoadRemoteAndCompare as it would for an existing file.
                        return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
                    }
                })
                .addOnSuccessListener(mActivity, new OnSuccessListener<DriveContents>() {
                    @Override
                    public void onSuccess(DriveContents driveContents) {
                        Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG , "unable to create file", e);
                    }
                });
    }

    /**
     * Picks the earliest-created result whose title matches exactly. With copies created at 10:00
     * and 10:05, the 10:00 copy wins, because created.after is true only for an older entry. If
     * the known file is a different one, its listener is removed, it is deleted and the agent
     * switches to the winner.
     */
    private void updateDriveFileFromMetadataBuffer(MetadataBuffer metadataBuffer) {
        // Marked as checked before any result is examined, so even a result with no exact match
        // stops later sync ticks from querying again.
        mWasFileChecked = true;
        Log.v(TAG, APP_DATA_FILE_NAME + " already exists.");
        Metadata metadata = null;
        Date created = null;
        for (Metadata tmp : metadataBuffer) {
            if (tmp.getTitle().equals(APP_DATA_FILE_NAME) &&
                    (created == null || created.after(tmp.getCreatedDate()))) {
                created = tmp.getCreatedDate();
                metadata = tmp;
            }
        }
        if (metadata == null) {
            // No exact match leaves mDriveFile and its listener unchanged; the caller then throws
            // if mDriveFile is still null.
            return;
        }
        // If the winner is already the known file, it keeps its current listener and nothing is
        // registered twice.
        if (mDriveFile == null || !mDriveFile.getDriveId().equals(metadata.getDriveId())) {
            if (mDriveFile != null) {
                mDriveResourceClient.removeChangeListener(mDriveFileListenerToken);
                // The completion callback logs whether or not the delete succeeded.
                mDriveResourceClient.delete(mDriveFile.getDriveId().asDriveResource())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.v(TAG, "deleted duplicate app file");
                            }
                        });
            }

            mDriveFile = metadata.getDriveId().asDriveFile();
            // Same filtering as the listener in createNewAppDataFile: own commits are ignored and
            // remote edits lead to fileContentHasChanged.
            mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(), new OnChangeListener() {
                @Override
                public void onChange(ChangeEvent changeEvent) {
                    Log.v(TAG, "onChange - " + changeEvent.toString());
                    if (!mChangeWasCommitted) {
                        if (changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged()) {
                            fileContentHasChanged();
                        }
                    }
                    else
                    {
                        Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                @Override
                public void onSuccess(ListenerToken listenerToken) {
                    mDriveFileListenerToken = listenerToken;
                    Log.v(TAG, "Added Listener to file ");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.v(TAG, "Failed to add Listener to file ");
                }
            });
        }
    }

    /**
     * Replaces the remote content with the full cache as UTF-8 JSON and commits it with new
     * metadata. The flag is raised before writing, so the content and metadata change events from
     * this commit are ignored until the next sync tick.
     */
    private final Continuation<DriveContents, Task<Void>> mWriteToCloudTask = new Continuation<DriveContents, Task<Void>>() {
        @Override
        public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
            mChangeWasCommitted = true;
            Log.v(TAG, "mWriteToCloudTask:: mCachedJson = " + mCachedJson.toString());
            DriveContents contents = task.getResult();
            OutputStream outputStream = contents.getOutputStream();
            outputStream.write(mCachedJson.toString().getBytes(Charset.forName("UTF-8")));
            outputStream.close();

            // These metadata updates are part of the commit and so also produce a metadata change
            // for the listener, which the flag set above then mutes.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setStarred(true)
                    .setLastViewedByMeDate(new Date())
                    .build();

            return mDriveResourceClient.commitContents(contents, changeSet);
        }
    };

    /**
     * Lists the folder's children titled APP_DATA_FILE_NAME. The buffer can hold several copies,
     * and mEnsureRemoteFileExistsTask then keeps the oldest.
     */
    private final Continuation<DriveFolder, Task<MetadataBuffer>> mQueryConfigFileTask = new Continuation<DriveFolder, Task<MetadataBuffer>>() {
        @Override
        public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) throws Exception {
            DriveFolder appRoot = task.getResult();
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, APP_DATA_FILE_NAME))
                    .build();
            return mDriveResourceClient.queryChildren(appRoot, query);
        }
    };

    /**
     * The cache is always updated. The upload starts only when a remote file is known; before that
     * the value is kept only locally until a later full write. A null value throws
     * NullPointerException at the log line before anything is cached.
     */
    public void put(final String key , final Object value) {
        Log.v(TAG, "put:: " + key + ", " + value.toString());
        mCachedJson.writeObject(key, value);
        if ( isSignedInWithFile() )
        {
            // Opens read-only, swaps to a write handle, then writes the whole cache and commits;
            // failures are only logged.
            getRemoteFileIfRemoteFileExistsTask()
                    .continueWithTask(mReopenForWrite)
                    .continueWithTask(mWriteToCloudTask)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.v(TAG, "put:: " + key + " : " + value + " success");
                        }
                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "put:: failed. e - " + e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * Reads only the cache, with no Drive access. A JSONException from the cache is logged and
     * returned as null.
     */
    public Object get(String key)  {
        try {
            return mCachedJson.get(key);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    private boolean isSignedIn()
    {
        // Both clients are assigned together in onSignedInToGooglePlayServices, so this check is
        // true only after a GoogleSignInAccount has been received.
        return mDriveClient !=null && mDriveResourceClient != null;
    }

    private boolean isSignedInWithFile()
    {
        return mDriveFile != null && isSignedIn();
    }

    /**
     * Only the first call that passes a GoogleSignInAccount takes effect; later calls return
     * early. A call with anything else logs an error and leaves the agent signed out, so a later
     * call can still succeed.
     */
    public void onSignedInToGooglePlayServices(Object account) {
        Log.i(TAG, "onSignedInToGooglePlayServices");
        if ( mDriveClient != null )
        {
            return;
        }
        if ( account!= null && account instanceof GoogleSignInAccount )
        {
            mDriveClient = Drive.getDriveClient(mActivity, (GoogleSignInAccount)account);
            mDriveResourceClient = Drive.getDriveResourceClient(mActivity, (GoogleSignInAccount)account);
            // Starts the sync loop, whose Handler binds to the calling thread's Looper, so this
            // must run on a thread that has one.
            requestSyncForever();
        }
        else
        {
            Log.e(TAG, "did not receive account details from gpg unity plugin.");
        }
    }

    /**
     * An empty stream yields an empty object. Otherwise lines are joined with newlines and parsed,
     * and any read or parse error yields null. The stream is closed in finally, even though
     * callers also close it afterwards.
     */
    private JSONObject jsonFromInputStream(InputStream inputStream) {
        try {
            if (inputStream.available() == 0) {
                return new JSONObject();
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            String result = sb.toString();

            return new JSONObject(result);
        } catch (Exception e) {
            Log.v(TAG, "failed to parse json. exception - " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Parses the remote file, discards the read-only contents without committing and compares the
     * cache with the result. ensureFileExists and fileContentHasChanged both end with this step.
     */
    private final Continuation<DriveContents, Void> mLoadRemoteAndCompare = new Continuation<DriveContents, Void>() {
        @Override
        public Void then(@NonNull Task<DriveContents> task) throws Exception {
            DriveContents driveContents = task.getResult();
            Log.v(TAG, "mLoadRemoteAndCompare:: driveContents - " + driveContents.getDriveId());
            InputStream inputStream = driveContents.getInputStream();
            final JSONObject json = jsonFromInputStream(inputStream);
            inputStream.close();
            mDriveResourceClient.discardContents(driveContents);
            compareJsonsAndNotify(mCachedJson.getJsonObject(), json);
            return null;
        }
    };

    /**
     * The discovery chain: folder, title query, find or create, then load and compare. It is
     * started only from a successful sync tick while mWasFileChecked is false.
     */
    private void ensureFileExists()
    {
        getFolderTask()
                .continueWithTask(mQueryConfigFileTask)
                .continueWithTask(mEnsureRemoteFileExistsTask)
                .continueWith(mLoadRemoteAndCompare)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "ensureFileExists:: success");
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "ensureFileExists:: failed", e);
                    }
                });
    }

    /**
     * Needs mDriveResourceClient, so it is valid only after sign-in.
     */
    private Task<DriveFolder> getFolderTask() {
        Task<DriveFolder> task;
        if (mUseRootFolder) {
            task = mDriveResourceClient.getRootFolder();
        } else {
            task = mDriveResourceClient.getAppFolder();
        }
        return task;
    }

    /**
     * The result's element type comes from the runtime component type of a. For lengths 2 and 3 it
     * returns a 5-element array with a at indexes 0 to 1 and b at 2 to 4.
     */
    public <T> T[] concatenate (T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Conflicts take priority and go to the delegate, which can settle them with chooseRemoteJson
     * or chooseLocalJson. With only keys from the second Utils call, chooseLocalJson runs at once.
     * With neither, nothing happens. For example, conflicts [a] and [b, c] store [a, b, c] and
     * call the delegate, while no conflicts and [b] call chooseLocalJson.
     */
    private void compareJsonsAndNotify(JSONObject local, JSONObject remote) {
        Log.v(TAG, "compareJsonsAndNotify..... \n Local json :\n" + local.toString() + "\n... remote:\n " + remote.toString());
        final String[] keysInConflict = Utils.getJsonsConflictKeysChanged(local, remote);
        final String[] mutuallyExclusiveKeys = Utils.getJsonsMutuallyExclusiveKeys(local, remote);
        mCurrentKeysChanged = concatenate(keysInConflict, mutuallyExclusiveKeys);
        if ( keysInConflict.length > 0 )
        {
            if ( mDelegate != null )
            {
                mDelegate.onDiffDeteceted(Reason.REMOTE_CHANGED_DETECTED, mCurrentKeysChanged);
            }
        }
        else if ( mutuallyExclusiveKeys.length > 0 )
        {
            Log.v(TAG, "automatic sync - no conflict");
            chooseLocalJson();
        }
    }

    /**
     * Started by the change listener. It only re-reads and compares, and any writing is left to
     * the result of the comparison.
     */
    private void fileContentHasChanged()
    {
        if ( isSignedInWithFile() )
        {
            getRemoteFileIfRemoteFileExistsTask()
                    .continueWith(mLoadRemoteAndCompare)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.v(TAG, "updated cached json");
                        }
                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "not updated cached json", e);
                            Log.v(TAG, "not updated cached json: failed");
                        }
                    });
        }
    }

    /**
     * Caps the back-off at 480000 ms, which is eight minutes.
     */
    private static final int mMaxSyncDelay = 8*60*1000;

    /**
     * Each run posts itself again right away, without waiting for the sync result. A delay doubled
     * by a failure therefore applies only to the post made by the following run.
     */
    private void requestSyncForever()
    {
        // Create the Handler object (bound to the calling thread's looper)
        mHandler = new Handler();
        // Define the code block to be executed
        mRunnableCode = new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here ends the period in which this agent's own commit events
                // are ignored.
                mChangeWasCommitted = false;
                mDriveClient.requestSync()
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.v(TAG, "Failed to sync " + e.getMessage());
                                if (e instanceof ApiException) {
                                    ApiException apiException = (ApiException) e;
                                    if (apiException.getStatusCode() == DriveStatusCodes.DRIVE_RATE_LIMIT_EXCEEDED) {
                                        mSyncDelay = mSyncDelay*2;
                                        if (mSyncDelay > mMaxSyncDelay)
                                        {
                                            mSyncDelay = mMaxSyncDelay;
                                        }
                                        Log.v(TAG, "New delay = " + mSyncDelay);
                                    }
                                }
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Discovery repeats on each successful sync until
                                // updateDriveFileFromMetadataBuffer sets the flag.
                                if (!mWasFileChecked) {
                                    ensureFileExists();
                                }
                                Log.v(TAG, "Sync success");
                            }
                        })
                ;
                // The loop re-posts every time; this class never removes the runnable.
                mHandler.postDelayed(mRunnableCode, mSyncDelay);
            }
        };
        // Start the initial runnable task by posting through the handler
        mHandler.post(mRunnableCode);
    }

    /**
     * Reads the remote file, merges it with the cache by calling Utils.mergeJsons with false, and
     * stores the result in the cache. It then reuses the same contents for the reopen-for-write
     * and full-write steps, and finally reports the keys from the last comparison through
     * onUpdate.
     */
    public void chooseRemoteJson() {

        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        InputStream inputStream = driveContents.getInputStream();
                        final JSONObject json = jsonFromInputStream(inputStream);
                        inputStream.close();
                        // The third argument is false here and true in chooseLocalJson; that
                        // argument is the only difference between the two chains.
                        mCachedJson.setJson(Utils.mergeJsons(mCachedJson.getJsonObject(), json, false));
                        return driveContents;
                    }
                })
                .continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        // mCurrentKeysChanged still holds the keys from the most recent
                        // comparison; it is null if no comparison has run yet.
                        mDelegate.onUpdate(mCurrentKeysChanged);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - " , e);
                    }
                });
    }

    /**
     * The same read, merge, write and notify chain as chooseRemoteJson, but it passes true to
     * Utils.mergeJsons. compareJsonsAndNotify also calls it on its own when the comparison finds
     * no conflicts but does find keys from the second Utils call.
     */
    public void chooseLocalJson() {

        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        InputStream inputStream = driveContents.getInputStream();
                        final JSONObject json = jsonFromInputStream(inputStream);
                        inputStream.close();
                        mCachedJson.setJson(Utils.mergeJsons(mCachedJson.getJsonObject(), json, true));
                        return driveContents;
                    }
                })
                .continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        mDelegate.onUpdate(mCurrentKeysChanged);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - " , e);
                    }
                })
        ;
    }
}
