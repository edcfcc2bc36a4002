/*
 * Builds the bottom navigation bar. After the layout is inflated, each icon gets a click handler
 * that first clears the saved open-channel entry from AppPreference when one is stored, then
 * switches screens. Ranking, channel and account open their activities through the application
 * context. VR mode is delegated to BaseActivity, and home restarts the content list with
 * CLEAR_TOP. The ranking and VR icons are wired up but then hidden, so only home, channel and
 * account can be tapped.
 */
package jp.zalsatia.vr;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.dalrezo.sdk.Logger;

public class MenuFragment extends Fragment {

    private ImageView iconHome;
    private ImageView iconRanking;
    private ImageView iconChannel;
    private ImageView iconAccount;
    private ImageView iconVr;

    /**
     * Re-created on every click from the clicked view's context, so it holds only the preference
     * object of the most recent tap.
     */
    private AppPreference appPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout params of the layout's own root are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_menu, null);

        initMenu(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initMenu(View view) {
        iconHome = view.findViewById(R.id.icon_home);
        iconRanking = view.findViewById(R.id.icon_ranking);
        iconChannel = view.findViewById(R.id.icon_channel);
        iconAccount = view.findViewById(R.id.icon_account);
        iconVr = view.findViewById(R.id.icon_vr);


        iconRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("iconRanking clicked");
                // ランキング押下→sharedpreferenceの消去
                appPreference = new AppPreference(v.getContext());
                // The size check must come first because get(1) would throw on a list of zero or
                // one entries. Example: for a stored list of two entries whose second is empty,
                // nothing is deleted; if the second holds a channel id, deleteSharedOpenChannelId
                // is called.
                if((appPreference.getSharedOpenChannelId().size() > 1)
                        && (!(appPreference.getSharedOpenChannelId().get(1).isEmpty()))){
                    Logger.d("debug:ランキングが押されたため、APPpreferenceの値を削除");
                    appPreference.deleteSharedOpenChannelId();
                    Logger.d("debug:ランキング押下後のsharedPreference:"+appPreference.getSharedOpenChannelId());
                }
               Intent intent = new Intent(getActivity().getApplicationContext() , ContentListActivity.class);
                // Starting an activity from the application context, not from an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Marks the launch as coming from the ranking icon; ContentListActivity reads this
                // flag.
                intent.putExtra(ContentListActivity.INTENT_RANKING_FLAG, true);
                getActivity().getApplicationContext().startActivity(intent);
            }
        });

        iconChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // チャンネル押下→sharedpreferenceの消去
                appPreference = new AppPreference(v.getContext());
                // Same clearing rule as the ranking icon: the stored channel id is deleted only
                // when a non-empty second entry exists.
                if((appPreference.getSharedOpenChannelId().size() > 1)
                        && (!(appPreference.getSharedOpenChannelId().get(1).isEmpty()))){
                    Logger.d("debug:チャンネルが押されたため、APPpreferenceの値を削除");
                    appPreference.deleteSharedOpenChannelId();
                }
                Intent intent = new Intent(getActivity().getApplicationContext() , ChannelListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplicationContext().startActivity(intent);

            }
        });

        iconAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("iconAccount clicked");
                // アカウント押下→sharedpreferenceの消去
                appPreference = new AppPreference(v.getContext());
                if((appPreference.getSharedOpenChannelId().size() > 1)
                        && (!(appPreference.getSharedOpenChannelId().get(1).isEmpty()))){
                    Logger.d("debug:アカウントが押されたため、APPpreferenceの値を削除");
                    appPreference.deleteSharedOpenChannelId();
                }
                Intent intent = new Intent(getActivity().getApplicationContext() , InfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplicationContext().startActivity(intent);

            }
        });

        iconVr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("iconVr clicked");
                // VR押下→sharedpreferenceの消去
                appPreference = new AppPreference(v.getContext());
                if((appPreference.getSharedOpenChannelId().size() > 1)
                        && (!(appPreference.getSharedOpenChannelId().get(1).isEmpty()))){
                    Logger.d("debug:VRモードが押されたため、APPpreferenceの値を削除");
                    appPreference.deleteSharedOpenChannelId();
                }
                ((BaseActivity)getActivity()).goVRMode();
            }
        });

        // フラグメントではThis使えないのでgetActivityを見に行く必要あり
        iconHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("iconHome clicked");
                // ホーム押下→sharedpreferenceの消去
                appPreference = new AppPreference(v.getContext());
                if((appPreference.getSharedOpenChannelId().size() > 1)
                        && (!(appPreference.getSharedOpenChannelId().get(1).isEmpty()))){
                    Logger.d("debug:ホームが押されたため、APPpreferenceの値を削除");
                    appPreference.deleteSharedOpenChannelId();
                }
                // Home starts the list from the hosting activity with CLEAR_TOP. If a
                // ContentListActivity already exists in the task, the activities above it are
                // closed instead of stacking another copy on top.
                Intent intent = new Intent(getActivity().getApplicationContext(), ContentListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });

        // iconVRとiconRankingを非表示にする場合
        iconRanking.setVisibility(View.GONE);
        // Both are hidden after their listeners are set, so their handlers stay attached but
        // cannot be tapped until visibility is restored.
        iconVr.setVisibility(View.GONE);
    }

}
