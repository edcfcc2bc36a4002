/*
 * Binds each Content to a list row. In ranking mode it shows a medal on the first three positions.
 * It sizes a 16:9 thumbnail to the list width, sets the title, HTML description and duration, and
 * loads the thumbnail and channel icon asynchronously. Taps on the title, description and
 * thumbnail report the row position to the listener's content handler. A tap on the channel icon
 * goes to the channel handler only when the content has a channel icon URL.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

public class ContentListAdapter extends ArrayAdapter<Content> {
	private int resource;
	private ListItemViewClickListener mListener;
	public LayoutInflater inflater;
	/**
	 * Fixed for the adapter's lifetime; decides whether rows can show medals.
	 */
	boolean isRanking = false;

	public ContentListAdapter(Context context, int resource, ArrayList<Content> objects, ListItemViewClickListener listener, boolean isRanking) {
		super(context, resource, objects);
		this.resource = resource;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mListener = listener;
		this.isRanking = isRanking;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Logger.d("ContentListAdapter getView[" + position + "]");
		final Content content = getItem(position);

		// Rows are recycled, so a new view is inflated only when none is passed in.
		if (convertView == null) {
			Logger.d("ContentListAdapter getView make convertView");
			convertView = inflater.inflate(this.resource, null);
		}

		// ranking
		ImageView rankingIcon = convertView.findViewById(R.id.rankingIcon);
		// Every branch sets visibility explicitly because a recycled row may still show a medal
		// from its earlier position.
		if (isRanking) {
			switch (position) {
			case 0:
				Logger.d("ContentListAdapter ranking１位");
				rankingIcon.setVisibility(View.VISIBLE);
				rankingIcon.setImageResource(R.drawable.ico_ranking_no1);
				break;
			case 1:
				Logger.d("ContentListAdapter ranking２位");
				rankingIcon.setVisibility(View.VISIBLE);
				rankingIcon.setImageResource(R.drawable.ico_ranking_no2);
				break;
			case 2:
				Logger.d("ContentListAdapter ranking３位");
				rankingIcon.setVisibility(View.VISIBLE);
				rankingIcon.setImageResource(R.drawable.ico_ranking_no3);
				break;
			default:
				rankingIcon.setVisibility(View.INVISIBLE);
				break;
			}
		} else {
			rankingIcon.setVisibility(View.INVISIBLE);
		}

		// icon size
		ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
		// Example: a list 1080 px wide gives h = 1080 / 16 * 9 = 607.5, stored as 607. A parent
		// not yet laid out has width 0, so the height becomes 0.
		float w = (float)parent.getWidth();
		float h = w / 16.0f * 9.0f;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();
		params.height = (int)h;
		thumbnail.setLayoutParams(params);

		// icon
		ImageView channelIcon = convertView.findViewById(R.id.channelIcon);

		// text
		TextView contentTitle = convertView.findViewById(R.id.contentTitle);
		TextView descr = convertView.findViewById(R.id.descr);
		TextView contentDuration = convertView.findViewById(R.id.contentDuration);

		contentTitle.setText(content.getTitle());
		// The description is parsed as HTML, and LinkMovementMethod makes links inside it
		// tappable.
		descr.setText(Html.fromHtml(content.getDescription()));
		descr.setMovementMethod(LinkMovementMethod.getInstance());
		contentDuration.setText(content.getDurationText());

		// A new loader is made on every bind, since a recycled row needs its image replaced.
		ThumbnailAsync thumbnailAsync = new ThumbnailAsync(getContext(), thumbnail, content.getId(), content.getThumbnail());
		thumbnailAsync.loadImage();

		// ImageAsync checks its shared static cache before starting a download.
		ImageAsync channelImageAsync = new ImageAsync(channelIcon);
		channelImageAsync.loadImage(content.getMainChannelIconUrl());
		Logger.d("MainChannel?" + content.getMainChannelIconUrl());

		contentTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onContentItemClick(position);
			}
		});
		descr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onContentItemClick(position);
			}
		});
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onContentItemClick(position);
			}
		});
		channelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null icon URL the tap only logs, so no channel screen opens.
				if (content.getMainChannelIconUrl() == null) {
					Logger.d("ぬるちぇっく");
				} else {
					Logger.d("ぬるじゃない");
					Logger.d("ぬる" + content.getMainChannelIconUrl());
					mListener.onChannelItemClick(position);
				}
			}
		});

		return convertView;
	}

}
