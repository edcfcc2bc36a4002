/*
 * Binds each Channel to a list row. The title and the HTML description are set as text, the
 * thumbnail comes from a cached JPEG when one exists or from ImageAsync otherwise, and the icon is
 * always requested through ImageAsync. Tapping the title, the description or the thumbnail starts
 * ChannelContentListActivity with the channel's id as a string extra. The list given to
 * ArrayAdapter is also kept in channels_, so getItem and getChannelId read the same positions.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

/**
 *  リスト用adapter
 */
public class ChannelListAdapter extends ArrayAdapter<Channel> {

	private LayoutInflater inflater_;
    private int resource_;
    private ArrayList<Channel> channels_;

    private class ViewHolder {
        TextView channelTitle;
        TextView channelDescription;
        ImageView channelIconImage;
        ImageView imageView;
    }


	// コンストラクタ
    public ChannelListAdapter(Context context, int resource, ArrayList<Channel> channels) {
        // ArrayAdapter keeps a reference to this list rather than a copy, and channels_ refers to
        // the same object. Adding or removing through the adapter therefore changes what
        // getChannelId sees too.
        super(context, resource, channels);
        this.resource_ = resource;
        this.channels_ = channels;
        this.inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //
    // view生成
    //
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// データ
		final Channel channel = getItem(position);

        // Recycled rows are reused as they are, so every view below is rebound on each call to
        // replace the previous channel's text, images and listeners.
        if(convertView == null){
            Logger.d("ContentListAdapter getView make convertView");
            convertView = inflater_.inflate(resource_, null);
        }

		TextView channelTitle = convertView.findViewById(R.id.channelTitle);
		channelTitle.setText(channel.getChannelName());
        channelTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChannelContentListActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity passes its application
                // context here, and starting an activity from a non-activity context without this
                // flag throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, channel.getIdByString());
                getContext().startActivity(intent);
            }
        });

            TextView channelDescription = convertView.findViewById(R.id.channelDescr);
            // Html.fromHtml turns the description's markup into styled spans, and
            // LinkMovementMethod makes links inside it respond to taps.
            channelDescription.setText(Html.fromHtml(channel.getDescription()));
            channelDescription.setMovementMethod(LinkMovementMethod.getInstance());
            // タップした場合は動画一覧へ
            channelDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChannelContentListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, channel.getIdByString());
                    getContext().startActivity(intent);
                }
            });

        ImageView channelThumbnail = convertView.findViewById(R.id.channelThumbnail);
        ImageView tmpImage = new ImageView(getContext());
        // Thumbnails are cached as <external files dir>/dalrezo_temp/<channel id>.jpg. A cached file
        // is decoded locally; otherwise the image is fetched from the web.
        File directory = new File(getContext().getExternalFilesDir(null) + "/dalrezo_temp/");
        if (directory.exists()) {
            // For a channel whose id is 12, the file checked is <dir>/dalrezo_temp/12.jpg.
            File chkfile = new File(directory.getAbsolutePath() + "/" + channel.getId() + ".jpg");
            if (chkfile.exists()) {
                Logger.d("ストレージに保存されています。");
                // サムネイル保存があるので適応
                Bitmap PreImage = BitmapFactory.decodeFile(chkfile.getPath());
                channelThumbnail.setImageBitmap(PreImage);

            } else {
                Logger.d("ストレージにまだ保存されてません。");
                // サムネイル保存がない場合はWebから取得
                ImageAsync imageAsync = new ImageAsync(channelThumbnail);
                imageAsync.loadImage(channel.getThumbnail());
            }
        } else {
            // If the directory is missing, this call creates it and fetches the image from the web.
            directory.mkdir();
            ImageAsync imageAsync = new ImageAsync(channelThumbnail);
            imageAsync.loadImage(channel.getThumbnail());
        }

        channelThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChannelContentListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, channel.getIdByString());
                getContext().startActivity(intent);
            }
        });

        ImageView channelIconImage = convertView.findViewById(R.id.channelIcon);
        // The icon has no cache check, so it is requested from getIconUrl every time a row is
        // bound.
        ImageAsync imageAsync = new ImageAsync(channelIconImage);
		imageAsync.loadImage(channel.getIconUrl());

		
		return convertView;
	}
	
	/**
	 * Reads channels_ directly, so position must be between 0 and getCount() - 1, or List.get
	 * throws IndexOutOfBoundsException.
	 */
	public String getChannelId(int position) {
		return channels_.get(position).getId();
	}

}
