/*
 * Displays one artist news item passed in the launch extras under "artist_news": its title, date,
 * source and HTML body. The views are bound in onCreate after the base setup, and their text is
 * filled in only once the service connects.
 */
package com.yahoo.player.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.yahoo.model.ArtistNewsItem;
import com.yahoo.player.R;
import com.yahoo.player.service.CytevelService;

import java.text.SimpleDateFormat;

public class ArtistNewsActivity extends AbstractCytevelActivity {
    
	private TextView mNewsTitle;
	private TextView mNewsDate;
	private TextView mNewsSource;
	private ArtistNewsItem.ArtistNews mArtistNews;
	private WebView mWebView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.artist_news_layout);
		super.onCreate(savedInstanceState);
        mWebView = (WebView) findViewById(R.id.ArtistNews_article);
        mNewsTitle = (TextView) findViewById(R.id.ArtistNews_title);
        mNewsDate = (TextView) findViewById(R.id.ArtistNews_date);
        mNewsSource = (TextView) findViewById(R.id.ArtistNews_source);
        mArtistNews = (ArtistNewsItem.ArtistNews) getIntent().getExtras().getSerializable("artist_news");
    }
    
    @Override
    public void onServiceConnect(CytevelService service) {
    	super.onServiceConnect(service);
    	// The date shows as abbreviated weekday, month and day, then a comma and the four-digit
    	// year, with no space after the comma.
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd,yyyy");
    	mNewsTitle.setText(mArtistNews.getTitle());
		mNewsDate.setText(sdf.format(mArtistNews.getDate()));
		mNewsSource.setText(" via " + mArtistNews.getSoruce());
		// The body is rendered as UTF-8 HTML with no base URL and no history URL.
		mWebView.loadDataWithBaseURL(null, mArtistNews.getBody(), "text/html", "utf-8", null);
    }

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_artist_news_icon_selector;
	}

}
