/*
 * Offers a list of share targets for a serialized song and a message, both read from intent
 * extras. The Facebook and Twitter entries run PostToSocialNetworkTask with a request subclass
 * whose getMessage returns the message; the Foursquare entry first runs GetVenuesTask for the
 * service's current location, then shows a venue dialog whose selection posts with that venue and
 * coordinates. A mail entry is added only when an activity icon can be resolved for the send
 * intent. Both tasks inspect the request's code and params back on the UI thread: success and
 * failure show a toast and finish the activity, while a follow-link code opens the "url" param.
 */
package com.yahoo.player.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.handler.StatusHandler;
import com.yahoo.player.R;

import cytevel.javacore.models.Venue;
import cytevel.javacore.requests.server.GetVenuesRequest;
import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class Share extends AbstractCytevelActivity {
    public static final String ACTION = "com.yahoo.SHARE";

    /**
     * Builds the venue request in the background from the service's location; a null mRequest
     * afterwards tells onPostExecute that no location was available.
     */
    private class GetVenuesTask extends AsyncTask<Void, Void, Boolean> {
        GetVenuesRequest mRequest;
        private final String message;

        public GetVenuesTask(String message) {
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... notused) {
            Location loc = getService().getLocation();
            // result stays null when there is no location, but onPostExecute tests mRequest first,
            // so that null Boolean is never unboxed.
            Boolean result = null;
            if (loc != null) {
                mRequest = new GetVenuesRequest(loc.getLatitude(), loc.getLongitude(),
                        getService().getJavaCore());
                result = mRequest.execute();
            }
            return result;
        }

        public void onPostExecute(Boolean result) {
            if (mRequest == null) {
                // no location available
                StatusHandler.showToast("Error : no location available ", Share.this);
                Share.this.finish();
            } else if (result) {
                int code = mRequest.getCode();
                // The params map holds "error" for CODE_FAIL and "url" for CODE_FOLLOW_LINK.
                HashMap<Object, Object> data = mRequest.getParams();

                switch (code) {
                    case GetVenuesRequest.CODE_OK:
                        // Venues come grouped under string keys; showVenueDialog flattens every
                        // group into one list.
                        HashMap<String, ArrayList<Venue>> venues = mRequest.getVenues();
                        showVenueDialog(message, venues);
                        break;
                    case GetVenuesRequest.CODE_FAIL:
                        StatusHandler.showToast("Error : " + (String) data.get("error"),
                                Share.this);
                        Share.this.finish();
                        break;
                    // Unlike the other outcomes, this case leaves the activity open.
                    case GetVenuesRequest.CODE_FOLLOW_LINK:
                        /* server redirects the request to a web page */
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data
                                .get("url")));
                        startActivity(myIntent);
                        break;
                }
            } else {
                StatusHandler.showToast("communication error", Share.this);
                Share.this.finish();
            }
        }
    }

    /**
     * Posts one song: doInBackground wraps only its first argument in a one-element list for the
     * request.
     */
    private class PostToSocialNetworkTask extends
            AsyncTask<PostToSocialNetworkRequest.ShareSong, Void, Boolean> {
        PostToSocialNetworkRequest mRequest;

        @Override
        protected Boolean doInBackground(PostToSocialNetworkRequest.ShareSong... s) {

            ArrayList<PostToSocialNetworkRequest.ShareSong> songs = new ArrayList<PostToSocialNetworkRequest.ShareSong>();
            songs.add(s[0]);
            mRequest = new PostToSocialNetworkRequest(songs, getService().getJavaCore());
            return mRequest.execute();
        }

        public void onPostExecute(Boolean result) {

            // false means the request itself did not complete, reported as a communication error
            // and then finish.
            if (result) {

                int code = mRequest.getCode();
                HashMap<Object, Object> data = mRequest.getParams();
                switch (code) {
                    case PostToSocialNetworkRequest.CODE_OK:
                        StatusHandler.showToast("Success", Share.this);
                        Share.this.finish();
                        break;
                    case PostToSocialNetworkRequest.CODE_FAIL:
                        StatusHandler.showToast("Error : " + (String) data.get("error"),
                                Share.this);
                        Share.this.finish();
                        break;
                    case PostToSocialNetworkRequest.CODE_FOLLOW_LINK:
                        /* server redirects the request to a web page */
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data
                                .get("url")));
                        startActivity(myIntent);
                        break;
                }
            } else {
                StatusHandler.showToast("communication error", Share.this);
                Share.this.finish();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_dialog);

        // mSong is shared by every entry, and message is captured by each anonymous getMessage
        // override.
        mSong = (PostToSocialNetworkRequest.Share) getIntent().getExtras().getSerializable("song");
        final String message = getIntent().getExtras().getString("message");

        this.setTitle("Select an action");
        ListView listview = (ListView) findViewById(android.R.id.list);

        // Binds each entry's icon and text into a share_item row and hides the bottom separator
        // only on the last row; with four entries only position 3 hides it.
        ArrayAdapter<DialogEntry> adapter = new ArrayAdapter<DialogEntry>(this,
                R.layout.share_item, R.id.text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                DialogEntry entry = getItem(position);
                View v = super.getView(position, convertView, parent);

                ImageView img = (ImageView) v.findViewById(R.id.icon);
                img.setImageDrawable(entry.icon);
                TextView text = (TextView) v.findViewById(R.id.text);
                text.setText(entry.text);

                View separator = v.findViewById(R.id.song_separator_down);
                if (position == this.getCount() - 1) {
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    separator.setVisibility(View.VISIBLE);
                }
                return v;
            }
        };

        // Each entry overrides onClick with its own action; the list's item click listener below
        // calls it.
        adapter.add(new DialogEntry("Facebook", getResources().getDrawable(
                R.drawable.pop_up_share_facebook)) {

            @Override
            public void onClick() {
                PostToSocialNetworkTask t = new PostToSocialNetworkTask();
                // The anonymous subclass supplies the user's message through getMessage instead of
                // any default text.
                t.execute(new PostToSocialNetworkRequest.FacebookSong(mSong) {

                    @Override
                    protected String getMessage() {
                        return message;
                    }

                });
            }
        });

        adapter.add(new DialogEntry("Twitter", getResources().getDrawable(
                R.drawable.pop_up_share_twitter)) {

            @Override
            public void onClick() {
                PostToSocialNetworkTask t = new PostToSocialNetworkTask();
                t.execute(new PostToSocialNetworkRequest.TwitterSong(mSong) {

                    @Override
                    protected String getMessage() {
                        return message;
                    }

                });
            }
        });

        // Foursquare needs a venue first, so this entry starts the location and venue lookup
        // instead of posting.
        adapter.add(new DialogEntry("Foursquare", getResources().getDrawable(
                R.drawable.pop_up_share_foursquare)) {
            @Override
            public void onClick() {
                GetVenuesTask t = new GetVenuesTask(message);
                t.execute((Void) null);
            }

        });
        PackageManager pm = getPackageManager();
        try {

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "cytevel");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // getActivityIcon throws NameNotFoundException when no activity handles the intent;
            // the catch then skips the mail entry, leaving three rows.
            Drawable icon = pm.getActivityIcon(emailIntent);
            adapter.add(new DialogEntry("Gmail", icon) {

                @Override
                public void onClick() {
                    Share.this.startActivity(Intent.createChooser(emailIntent, "send mail.."));
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        listview.setAdapter(adapter);

        // Rows are DialogEntry objects, so a tap simply runs that entry's own onClick.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DialogEntry item = (DialogEntry) parent.getItemAtPosition(position);
                item.onClick();

            }

        });
    }

    /**
     * A list row that shows its text and its icon. The base onClick does
     * nothing; each entry overrides it.
     */
    private class DialogEntry {
        public DialogEntry(String text, Drawable icon) {
            this.text = text;
            this.icon = icon;
        }

        public void onClick() {
        }

        private final String text;
        public Drawable icon;
    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    private PostToSocialNetworkRequest.Share mSong;
    /**
     * Kept in a field so onPause can dismiss the venue dialog when the activity leaves the
     * foreground.
     */
    private Dialog venueDialog;

    public void onPause() {
        super.onPause();
        if (venueDialog != null) {
            venueDialog.dismiss();
        }
    }

    /**
     * Builds a dialog on the control_dialog layout listing venue names without row icons; a tap
     * posts the song with the chosen venue and the current coordinates.
     */
    private void showVenueDialog(final String message, HashMap<String, ArrayList<Venue>> venues) {
        venueDialog = new Dialog(this);

        venueDialog.setContentView(R.layout.control_dialog);
        ListView listview = (ListView) venueDialog.findViewById(android.R.id.list);

        ArrayAdapter<Venue> adapter = new ArrayAdapter<Venue>(this, R.layout.dialog_item,
                R.id.playlist_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Venue venue = getItem(position);
                View v = super.getView(position, convertView, parent);

                ImageView img = (ImageView) v.findViewById(R.id.row_item_icon);
                img.setVisibility(View.GONE);
                TextView text = (TextView) v.findViewById(R.id.playlist_item);
                text.setText(venue.getName());

                View separator = v.findViewById(R.id.song_separator_down);
                if (position == this.getCount() - 1) {
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    separator.setVisibility(View.VISIBLE);
                }

                return v;
            }
        };

        // Iterates a HashMap, so the order of the category groups in the list is not fixed.
        for (ArrayList<Venue> categoryVenues : venues.values()) {
            for (Venue v : categoryVenues) {
                adapter.add(v);
            }
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Venue venue = (Venue) parent.getItemAtPosition(position);

                PostToSocialNetworkTask t = new PostToSocialNetworkTask();
                // The location is read again at tap time rather than reusing the one from the
                // venue lookup.
                Location location = getService().getLocation();
                t.execute(new PostToSocialNetworkRequest.FourSquare(mSong, venue, location
                        .getLatitude(), location.getLongitude()) {

                    @Override
                    protected String getMessage() {
                        return message;
                    }
                });
            }
        });

        listview.setAdapter(adapter);
        venueDialog.show();
    }
}
