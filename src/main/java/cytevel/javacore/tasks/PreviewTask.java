/*
 * Uploads pending preview and fingerprint records while the task runs and a connection exists.
 * Each round fetches one record of each kind and pauses up to PREVIEW_TIMEOUT seconds on a
 * condition that cancel signals. It then uploads each record whose song has an upload id, with up
 * to MAX_RETRIES attempts, and deletes the record after a successful upload. The loop ends when
 * nothing is pending, the connection drops or cancel clears mRunning. mLock guards the flag check
 * before the pause and the write in cancel.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.models.UploadSong;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.uploads.FileUploader;
import cytevel.javacore.uploads.IUploadFile;
import cytevel.javacore.uploads.UploadFileFactory;
import cytevel.javacore.utils.IOUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PreviewTask extends AbstractStoppableTask {
    
    private static final String TAG = "PreviewTask";
        
    /**
     * Written by cancel while holding mLock. execute checks it again under the same lock before
     * waiting.
     */
    private boolean mRunning = true;
    
    /**
     * Attempts per record, counting the first one.
     */
    private int MAX_RETRIES = 3;
    
    private Lock mLock = new ReentrantLock();
    
    private Condition mCondition = mLock.newCondition();

    
    public PreviewTask(JavaCore core) {
        super(core);
    }


    @Override
    public void execute() {
        Log.i(TAG, "Start uploading preview and fingerprints");
        while (mRunning && ConnectionManager.isConnected()) {
            UploadSong preview = getDataBaseAdapter().getUploadSongAdapter().getPreviewUpload();
            UploadSong fingerPrint = getDataBaseAdapter().getUploadSongAdapter().getFingerPrintUpload();
            mLock.lock();
            try {
                // Checking under the lock closes the gap before await. A cancel that happens first
                // is seen here, and one that happens later wakes the wait through signalAll.
                if (!mRunning)
                    return;
                // A timed pause between rounds. Whether it ends by timeout or by signal, the round
                // goes on to the uploads, which check mRunning again.
                mCondition.await(JCProperties.PREVIEW_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Thread interupted is thread running " + mRunning);
            } finally  {
                mLock.unlock();
            }
            // The record was read before the pause, and it is sent only if its song has an upload
            // id.
            if (preview != null && preview.getSong().getUploadId() != null) {
                IUploadFile uploadFile = null;
                try {
                    // Offset and length are scaled by 1000. Offset 30 with length 15 gives 30000
                    // to 45000.
                    uploadFile = UploadFileFactory.getUploadFileType(UploadFileFactory.PREVIEW, preview.getSong(), preview.getOffset() * 1000, (preview.getOffset() + preview.getLength()) * 1000);
                    int retry = 0;
                    // The record is deleted right after a successful upload. A failure in either
                    // the upload or the delete leads to another attempt, up to three.
                    while(retry < MAX_RETRIES && mRunning) {
                        retry ++;
                        try {
                            Log.i(TAG, "Trying to upload file :" + uploadFile + " retry : " + retry);
                            FileUploader uploader = new FileUploader(uploadFile, getJavaCore().getUserId());
                            uploader.startUpload();
                            getDataBaseAdapter().getUploadSongAdapter().delete(preview, null);
                            break;
                        } catch (IOException error) {
                            Log.e(TAG, error);
                        } catch (SQLException error) {
                            Log.e(TAG, error);
                        }
                    }
                } catch (IOException error) {
                    Log.w(TAG, error);
                } finally {
                    // Closed whether the attempts succeed, fail or are stopped.
                    IOUtil.close(uploadFile);
                }
            }
            
            if (fingerPrint != null && fingerPrint.getSong().getUploadId() != null) {
                IUploadFile uploadFile = null;
                try {
                    uploadFile = UploadFileFactory.getUploadFileType(UploadFileFactory.FINGERPRINT, fingerPrint.getSong(), fingerPrint.getOffset() * 1000, (fingerPrint.getOffset() + fingerPrint.getLength()) * 1000);
                    int retry = 0;
                    while(retry < MAX_RETRIES && mRunning) {
                        retry ++;
                        try {
                            Log.i(TAG, "Trying to upload file :" + uploadFile + " retry : " + retry);
                            FileUploader uploader = new FileUploader(uploadFile, getJavaCore().getUserId());
                            uploader.startUpload();
                            getDataBaseAdapter().getUploadSongAdapter().delete(fingerPrint, null);
                            break;
                        } catch (IOException error) {
                        } catch (SQLException error) {
                            Log.e(TAG, error);
                        }
                    }
                } catch (IOException error) {
                    Log.w(TAG, error);
                } finally {
                    IOUtil.close(uploadFile);
                }
            }
            // Ends the task once neither a preview nor a fingerprint is pending.
            if (fingerPrint == null && preview == null)
                break;
        }
        Log.i(TAG, "Stop uploading preview and fingerprints");
    }
    
    
    
    @Override
    public void cancel() {
        // Sets the flag and signals while holding the lock, so a waiting execute wakes early and
        // sees mRunning false.
        Log.i(TAG, "trying to stop thread");
        mLock.lock();
        mRunning = false;
        mCondition.signalAll();
        mLock.unlock();
    }


    @Override
    protected boolean isConnectionNeeded() {
       return false;
    }
}
