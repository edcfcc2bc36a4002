/*
 * Builds one row per content: a thumbnail sized to 16:9 of the list width and loaded by
 * ThumbnailAsync, a title, an HTML description and a duration. Taps on the title, description or
 * thumbnail call the listener's onContentItemClick with the row position. That position indexes
 * the same list the adapter was built with.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

public class ChannelContentListAdapter extends ArrayAdapter<Content> {

    // 各行のレイアウトリソースID
    private int resource;
    public LayoutInflater inflater;
    /**
     * Receives the row position on each tap; it must index the same list passed to the constructor
     * so that positions match rows.
     */
    private ListItemViewClickListener mListener;

    public ChannelContentListAdapter(
            Context context, int res, ArrayList<Content> items, ListItemViewClickListener listener) {
        super(context, res, items);
        this.resource = res;

        // レイアウトを動的に設定するためのクラス
        // 各行のレイアウトをXMLで定義することで、それを読み込んで設定可能にするもの
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        Logger.d( "ContentListAdapter getView[" + position + "]" );

        // コンテンツ情報
        final Content item = this.getItem( position );

        // サムネイル
        Logger.d( "ContentListAdapter getView make imageView:" + item.getThumbnail() );

        // いまのViewがnullであれば動的レイアウトの作成
        View view = convertView;
        if ( view == null ) {
            Logger.d( "ContentListAdapter getView make convertView" );
            view = this.inflater.inflate( this.resource, null );
        }

        ImageView thumbnailView = view.findViewById( R.id.thumbnail );

        // 16:9 のサイズを計算
        int width = parent.getWidth();
        // parent.getWidth() is 0 before the list is laid out, which gives height 0; for a
        // 1080-pixel list the height is (int)(1080 * 9 / 16.0f) = 607.
        int height = (int) (width * 9 / 16.0f);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)thumbnailView.getLayoutParams();
        lp.height = height;
        thumbnailView.setLayoutParams(lp);

        // A new loader starts on every call, including for recycled rows, and gets the content id
        // together with the thumbnail URL.
        ThumbnailAsync thumbnailAsync = new ThumbnailAsync( getContext(),thumbnailView, item.getId(),item.getThumbnail() );

        thumbnailAsync.loadImage();

        // 各種要素の取得
        TextView titleLabel = view.findViewById( R.id.contentTitle );
        TextView descriptionLabel = view.findViewById( R.id.descr );
        TextView durationLabel = view.findViewById( R.id.contentDuration );
        titleLabel.setText( item.getTitle() );
        descriptionLabel.setText( Html.fromHtml(item.getDescription() ) );
        durationLabel.setText( item.getDurationText() );


        // Rebinding here replaces the listeners from the row's previous use, so a tap reports the
        // current position rather than a stale one.
        titleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mListener.onContentItemClick(position);
            }
        });

        descriptionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mListener.onContentItemClick(position);

            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContentItemClick(position);

            }
        });

        titleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContentItemClick(position);

            }
        });

        return view;
    }

}
