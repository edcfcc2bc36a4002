/*
 * Routes taps on list rows by position in the shared items list. A content row either opens the
 * player directly or, when the content carries auth info and is not yet assigned, stacks a
 * pass-code fragment and a menu fragment in the activity's container. A channel row opens the
 * content list of that item's main channel. Both handlers cast the held activity to BaseActivity
 * for navigation, so it must be one.
 */
package jp.zalsatia.vr;

import android.app.Activity;
import android.app.FragmentTransaction;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

public class ListItemViewClickListener {

    Activity activity;
    ArrayList<Object> items;

    public ListItemViewClickListener(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    public void onContentItemClick(int position) {
        // The position must be in range and the item must be a Content, or get or the cast throws.
        Content content = (Content) items.get(position);

        Logger.d("debug:再生が押されました");
        Logger.d("debug:ContentListActivity content authInfo:"+content.getAuthInfoNull());
        Logger.d("debug:ContentListActivity content authType:"+content.getAuthType());
        Logger.d("debug:ContentListActivity content assigned:"+content.getAssined());
        // Pass-code entry is needed only when auth info is present and the content is not yet
        // assigned; every other case goes straight to the player.
        if (!content.getAuthInfoNull()) {
            if (!content.getAssined()) {
                Logger.d("Content PassCode認証あり！");
                // Fragment transactions must run on the UI thread, so the stacking is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("PassCode、Menuフラグメントの表示処理を実行");
                        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                        PassCodeFragment passCodeFragment = new PassCodeFragment();
                        MenuFragment menuFragment = new MenuFragment();
                        ft.add(R.id.containar, passCodeFragment);
                        ft.add(R.id.containar, menuFragment);
                        ft.commit();
                        // commit() only schedules the transaction, so these setters still reach
                        // the fragment before it is attached and shown.
                        passCodeFragment.setContent(content);
                        passCodeFragment.setType("c");
                        passCodeFragment.setAuthUrl(content.getAuthUrl());
                    }
                });
            } else {
                Logger.d("debug:ContentListActivity content assinged true：認証済のためコンテンツ再生");
                ((BaseActivity) activity).goPlayer(content);
            }
        } else {
            Logger.d("debug:Content PassCode認証なし！");
            ((BaseActivity) activity).goPlayer(content);
        }
    }

    public void onChannelItemClick(int position) {
        Content content = (Content) items.get(position);
        String mainChannelId = content.getMainChannelId();

        Logger.d("debug:チャンネルが押されました");
        ((BaseActivity)activity).goChannelContentsList(mainChannelId);
    }

}
