/*
 * Shows one station's details (logo, genres, rank, listener count, description and a starred
 * toggle) and hosts a rotating banner unless ads are disabled. The station comes from the
 * arguments and is replaced by saved state when present; populate fills the views and can be
 * called again with another station. Tapping the star either sends a heart rating through the
 * media session, when that station is the one playing, or toggles it on a background thread and
 * queues a sync job when the device is paired. Both paths log analytics events. The banner
 * mediator follows the fragment's resume, pause and view-destroy callbacks.
 */
package com.renvezo.radiobox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.Constants;
import com.renvezo.radiobox.JobService;
import com.renvezo.radiobox.Worker;
import com.renvezo.radiobox.ads.AdBanner;
import com.renvezo.radiobox.ads.BannerMediator;
import com.renvezo.radiobox.model.Station;
import com.naij.radio.R;

import java.text.NumberFormat;

public final class StationInfoFragment extends android.support.v4.app.Fragment implements android.view.View.OnClickListener {
	private static final String TAG = "StationInfoFragment";

	private static final String KEY_STATION =
			"com.renvezo.radiobox.fragment.StationInfoFragment.KEY_STATION";

	public static StationInfoFragment newInstance(Station station) {
		Bundle args = new Bundle(1);
		args.putParcelable(KEY_STATION, station);
		StationInfoFragment fragment = new StationInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Set in onCreate; onCreateView, onClick and populate rely on it.
	 */
	public Application app;
	public Station station;

	private android.widget.ImageView logoView;
	private android.widget.TextView genresView;
	private android.widget.TextView rankView;
	private android.widget.TextView listenersView;
	private android.widget.TextView descriptionView;
	private android.widget.ProgressBar progressBar;

	private android.widget.ImageView starredIcon;

	/**
	 * Stays null when ads are disabled; every use checks for null first.
	 */
	public BannerMediator adRotator;
	/**
	 * Wall-clock milliseconds, from System.currentTimeMillis().
	 */
	public long lastAdTime;
	public boolean visible;


	@Override
	public final void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Log.v(TAG, "onCreate: savedInstanceState: " + savedState);
		// The application context must be this app's Application class, or the cast throws.
		app = (Application) requireContext().getApplicationContext();
		Bundle args = getArguments();
		if (args != null) {
			station = args.getParcelable(KEY_STATION);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		Log.v(TAG, "onCreateView: savedInstanceState: " + savedState);

		View root = inflater.inflate(R.layout.fragment_station_info, container, false);

		logoView = (ImageView) root.findViewById(R.id.logo);
		genresView = (TextView) root.findViewById(R.id.genres);
		rankView = (TextView) root.findViewById(R.id.rank);
		listenersView = (TextView) root.findViewById(R.id.listeners);
		descriptionView = (TextView) root.findViewById(R.id.description);
		progressBar = (ProgressBar) root.findViewById(R.id.progress);

		starredIcon = (ImageView) root.findViewById(R.id.starredIcon);
		starredIcon.setOnClickListener(this);

		final ViewGroup bannerContainer = (ViewGroup) root.findViewById(R.id.bannerContainer);
		final ProgressBar bannerProgress = (ProgressBar) root.findViewById(R.id.bannerProgress);
		// The config holds a comma-separated list of ad ids, e.g. "a,b" gives ["a", "b"]; a null
		// value gives no ids.
		if (!app.isNoAd()) {
			String adIdsString = app.getConfigString("STATION_ADS_ORDER", Constants.DEFAULT_ADS_ORDER);
			String[] adIds = adIdsString != null ? adIdsString.split(",") : new String[0];
			// The anonymous subclass also hides the banner progress once a banner has loaded.
			adRotator = new BannerMediator(requireContext(), adIds, bannerContainer) {
				@Override
				public final void onAdLoaded(AdBanner banner) {
					super.onAdLoaded(banner);
					// lastAdTime holds the time of the last loaded banner. It is also set when
					// loading starts in onActivityCreated.
					StationInfoFragment.this.lastAdTime = System.currentTimeMillis();
					bannerProgress.setVisibility(View.GONE);
				}
			};
		} else {
			// With ads disabled, both the banner container and its progress indicator are hidden.
			bannerContainer.setVisibility(View.GONE);
			bannerProgress.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public final void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		Log.v(TAG, "onActivityCreated: savedInstanceState: " + savedState);
		if (savedState != null) {
			Station savedStation = savedState.getParcelable(KEY_STATION);
			if (savedStation != null) {
				Log.v(TAG, "onActivityCreated: restored");
				station = savedStation;
			}
		}
		// The views exist by now because onCreateView has run; populate does nothing for a null
		// station.
		populate(station);
		if (adRotator != null) {
			lastAdTime = System.currentTimeMillis();
			adRotator.showLoading();
		}
		// visible is true from here until onDestroyView clears it.
		visible = true;
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (adRotator != null)
			adRotator.resumeBanners();
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (adRotator != null)
			adRotator.pauseBanners();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		outState.putParcelable(KEY_STATION, station);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onDestroyView() {
		Log.v(TAG, "onDestroyView");
		if (adRotator != null)
			adRotator.destroyBanner();
		visible = false;
		super.onDestroyView();
	}


	@Override
	public final void onClick(View v) {
		// Clicks are ignored until a station is known.
		if (station == null)
			return;
		switch (v.getId()) {
			case R.id.starredIcon:
				MediaControllerCompat controller = android.support.v4.media.session.MediaControllerCompat.getMediaController(requireActivity());
				MediaMetadataCompat metadata;
				String mediaId;
				// Reads the media id of the session's current metadata as a station id. It is 0
				// when there is no controller, no metadata or an empty media id, so it then never
				// matches a real station.
				int playingStationId = controller != null &&
						(metadata = controller.getMetadata()) != null &&
						!TextUtils.isEmpty(mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) ?
						Integer.parseInt(mediaId) : 0;
				// the playing station is rated through the media session, any other one directly
				if (playingStationId == station._id && controller != null) {
					// Requests the opposite of the starred value this fragment holds.
					RatingCompat rating = RatingCompat.newHeartRating(!station.starred);
					controller.getTransportControls().setRating(rating);
				} else {
					// The id is copied so the thread keeps using the station that was clicked even
					// if the field is replaced later.
					final int stationId = station._id;
					new Thread(new Runnable() {
						@Override
						public final void run() {
							Context context = getContext();
							// A null context means the fragment has been detached, so the toggle
							// is dropped.
							if (context == null)
								return;
							// A null result is treated as no change. The sync job is queued only
							// for a real result on a paired device.
							Boolean starred = Station.toggleStarred(stationId, context);
							if (starred != null && app.hasPairToken())
								JobService.enqueue(context,
										Worker.createToggleStarredIntent(stationId, starred.booleanValue()));
						}
					}).start();
				}
				// Analytics are logged on both paths, with the station id as item_id.
				Bundle bundle = new Bundle();
				String id = "toggleStarred";
				bundle.putString("content_type", id);
				bundle.putString("item_id", String.valueOf(station._id));
				app.analytics.logEvent("select_content", bundle);
				com.google.android.gms.analytics.Tracker tracker = app.tracker;
				tracker.set("&cd", "station screen");
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("toggleStarred")
						.set("item_id", String.valueOf(station._id))
						.build());
				break;
		}
	}


	public final void populate(Station station) {
		if (station == null)
			return;
		Log.v(TAG, "_populate: " + station._id);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The logo is loaded asynchronously into logoView by the shared ImageLoader.
		imageLoader.displayImage(app.getLogoUrl(station), logoView);

		genresView.setText(station.getGenres());
		// NumberFormat uses the default locale, e.g. 12345 shows as "12,345" in US English.
		rankView.setText(NumberFormat.getInstance().format(station.rank));
		listenersView.setText(NumberFormat.getInstance().format(station.listeners));
		descriptionView.setText(station.description);
		// The icon reflects only the station passed in; after a toggle it changes only when
		// populate is called again.
		starredIcon.setImageResource(station.starred ? R.drawable.b_favorited : R.drawable.b_favorite);

		// The progress bar stays visible while the description is null or empty.
		if (!TextUtils.isEmpty(station.description))
			progressBar.setVisibility(View.GONE);
		else
			progressBar.setVisibility(View.VISIBLE);
	}
}
