/*
 * Recognizes a recorded audio sample. The sample is uploaded as a file under a server id, and the
 * listener hears when the upload completes. The task then sends a recognition request, can store
 * the result in the database and downloads artwork for it. bNotifyWithArtwork decides whether the
 * listener gets the response before or after the artwork download. An IOException from the upload
 * or the request is reported through onError. recognize hands the task to the core's TaskManager,
 * and cancel does nothing.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.RecognizeSongRequest;
import cytevel.javacore.uploads.FileUploader;
import cytevel.javacore.uploads.RecordSampleFile;
import cytevel.javacore.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RecognizeSongTask extends AbstractStoppableTask {

    private static final String TAG = "RecognizeSongTask";
    
    private String mServerSampleId;

    private RecognizeSongListener mListener;

    private final byte[] mSample;

    private int mFrequency;

    private String mEndian;

    private int mId;

    /**
     * When false, the recognized song is not inserted and so gets no database id.
     */
    private boolean bSaveInDb = true;
    
    private boolean bNotifyWithArtwork = false;


    public RecognizeSongTask(JavaCore javaCore, int id, byte[] sample, int frequency, String endian, RecognizeSongListener listener) {
        super(javaCore);
        mId        = id;
        mSample    = sample;
        mFrequency = frequency;
        mEndian    = endian;
        mListener  = listener;
    }
    
    
    /**
     * Takes effect only if called before execute runs.
     */
    public void saveInDb(boolean value) {
        bSaveInDb = value;
    }
    
    
    public void notifyAfterArtwork(boolean value) {
        this.bNotifyWithArtwork = value;
    }

    /**
     * Does nothing, so a running recognition cannot be stopped.
     */
    @Override
    public void cancel() {}

    @Override
    public void execute() {
        RecordSampleFile uploadFile = null;
        RecognizedSong recognizedSong = null;
        try {
            mServerSampleId = generateServerId();
            uploadFile = new RecordSampleFile(mSample, mFrequency, mEndian);
            uploadFile.setServerId(mServerSampleId);
            FileUploader uploader = new FileUploader(uploadFile, getJavaCore().getUserId());
            uploader.startUpload();
            // Fires once the sample upload returns, before the recognition request is sent.
            mListener.onUploadComplete(mId);
            RecognizeSongRequest request = new RecognizeSongRequest(getJavaCore(), mServerSampleId, mFrequency, mEndian, mListener);
            // A failed request or an error message leaves recognizedSong null, and the listener
            // then receives null as the response.
            if (request.execute() && request.getErrorMessage() == null) {
                recognizedSong = request.getRecognizedSong();
            }
            // Together with the check below, this calls onResponseRecieved exactly once whenever
            // no IOException occurs.
            if (!bNotifyWithArtwork)
                mListener.onResponseRecieved(recognizedSong, mId);
            if (recognizedSong != null) {
                try {
                    // A failed insert is only logged, and the artwork is still downloaded.
                    if (bSaveInDb)
                        recognizedSong.setId(getDataBaseAdapter().getRecognizedSongAdapter().insert(recognizedSong));
                } catch (SQLException error) {
                    Log.e(TAG, error);
                }
                downloadArtwork(recognizedSong);
            }
            if (bNotifyWithArtwork)
                mListener.onResponseRecieved(recognizedSong, mId);
        } catch (IOException error) {
            Log.e(TAG, error);
            // 1 is the only error code this method passes, and no response callback follows it.
            mListener.onError(1, mId);
        } finally {
            // The sample file is closed whether the upload and request succeed or fail.
            IOUtil.close(uploadFile);
        }
    }

    /**
     * Runs ArtworkTask on this thread. It then downloads from the addresses of the first group
     * until one saves as a valid image, which is reported and stored as the cover art.
     */
    private void downloadArtwork(RecognizedSong recognizedSong) {
        String folder = JCProperties.RECOGNIZED_SAVE_DIR;
        File f = FileManager.getFile(folder);
        // mkdirs returns false when the folder already exists, so exists is what decides.
        f.mkdirs();
        if (f.exists()) {
            // The folder string and the server id are joined as they are, with no separator added.
            final String fileName = folder + recognizedSong.getServerId();
            ArtworkTask task = new ArtworkTask(getJavaCore(), recognizedSong);
            task.execute();
            HashMap<ArrayList<String>, ArrayList<String>> artworks = task.getArtworks();
            if (!artworks.isEmpty()) {
                URL url;
                InputStream input;
                FileOutputStream output = null;
                byte buffer[] = new byte[1024];
                int count;
                // only the first group of artwork addresses is tried
                for (ArrayList<String> urls : artworks.values()) {
                    input = null;
                    output = null;
                    for (String sUrl : urls) {
                        try {
                            url = new URL(sUrl);
                            input = url.openStream();
                            output = FileManager.openFileOutputStringOnFileSystem(fileName);
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }
                            // A download that is not a valid image is removed and the next address
                            // is tried. The continue still runs the finally below.
                            if (!FileManager.checkImageFileOnFileSystem(fileName)) {
                                FileManager.getFile(fileName).delete();
                                continue;
                            } else {
                                // The listener hears about the file before the cover path is
                                // saved, and a failed update is only logged.
                                mListener.onArtworkReceived(fileName, mId);
                                try {
                                    recognizedSong.setCoverArt(fileName);
                                    getDataBaseAdapter().getRecognizedSongAdapter().update(recognizedSong);
                                } catch (SQLException error) {
                                    Log.e(TAG, error);
                                }
                                break;
                            }
                        } catch (IOException e) {
                          Log.e(TAG, e);
                        } finally {
                            IOUtil.close(input);
                            IOUtil.close(output);
                        }
                    }
                    break;
                }
            }
        } else {
            Log.e(TAG, "can't create dir to save files");
        }
    }

    private String generateServerId() {
        return "12345678123456781234567812345678";
    }

    /**
     * Submits through the core's TaskManager, which drops the task without an error once its
     * executor is shut down.
     */
    public void recognize() {
        getJavaCore().getTaskManager().execute(this);
    }

    public interface RecognizeSongListener {
        void onResponseRecieved(RecognizedSong song, int id);

        void onArtworkReceived(String fileName, int id);

        void onError(int error, int id);

        void onUploadComplete(int id);
    }


    @Override
    protected boolean isConnectionNeeded() {
       return true;
    }
}
