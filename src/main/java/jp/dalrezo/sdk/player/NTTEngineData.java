/*
 * Holds the stream parameters read from a PanoNwClient; each field is a MutableLong that the
 * engine fills as an out-parameter. loadData queries the scalar parameters and logs them. It then
 * sizes the per-resolution width and height arrays from resolutionNum and queries one entry for
 * each index. NTTEngineController reads these fields only after setConfig has called loadData.
 */
package jp.dalrezo.sdk.player;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.dalrezo.sdk.Logger;

class NTTEngineData {
    /** 常駐設定絡み */
    private PanoNwClient nttObj;

    /** 動画情報を常駐 */
    PanoNwClient.MutableLong panoramaFormat = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong panoramaWidth = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong panoramaHeight = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong contentLen = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong live = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong viewWidth = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong viewHeight = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong resolutionNum = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong resoWidth[];
    PanoNwClient.MutableLong resoHeight[];
    PanoNwClient.MutableLong parallaxMode = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong videoCodec = new PanoNwClient.MutableLong();
    PanoNwClient.MutableLong audioCodec = new PanoNwClient.MutableLong();

    /** コンストラクタ */
    NTTEngineData(PanoNwClient nttObj){
        this.nttObj = nttObj;
    }

    /** 状態を読み込み */
    void loadData() {
        // getParamByNumeric writes into the passed MutableLong; its return value is ignored here.
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAFORMAT, panoramaFormat);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAWIDTH, panoramaWidth);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAHEIGHT, panoramaHeight);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_CONTENTLENGTH, contentLen);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIEWWIDTH, viewWidth);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIEWHEIGHT, viewHeight);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONNUM, resolutionNum);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PARALLAXMODE, parallaxMode);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIDEOCODEC, videoCodec);
        nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_AUDIOCODEC, audioCodec);

        Logger.d("panoramaFormat:" + panoramaFormat.getValue());
        Logger.d("panoramaWidth:" + panoramaWidth.getValue());
        Logger.d("panoramaHeight:" + panoramaHeight.getValue());
        Logger.d("contentLen:" + contentLen.getValue());
        Logger.d("viewWidth:" + viewWidth.getValue());
        Logger.d("viewHeight:" + viewHeight.getValue());
        Logger.d("resolutionNum:" + resolutionNum.getValue());
        Logger.d("parallaxMode:" + parallaxMode.getValue());
        Logger.d("videoCodec:" + videoCodec.getValue());
        Logger.d("audioCodec:" + audioCodec.getValue());

        // Both arrays are reallocated on every call and sized from resolutionNum, so a count of 0
        // leaves them empty and getResoWidth with no valid index.
        resoWidth = new PanoNwClient.MutableLong[(int)resolutionNum.getValue()];
        resoHeight = new PanoNwClient.MutableLong[(int)resolutionNum.getValue()];
        for(int i=0; i<(int)resolutionNum.getValue(); i++) {
            resoWidth[i] = new PanoNwClient.MutableLong();
            resoHeight[i] = new PanoNwClient.MutableLong();
            // Per-resolution parameter ids are consecutive: the base constant plus i selects
            // resolution i, so index 2 queries PANONWCLIENT_PARAM_RESOLUTIONWIDTH + 2.
            nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONWIDTH + i, resoWidth[i]);
            nttObj.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONHEIGHT + i, resoHeight[i]);
            Logger.d("resoWidth[" + i + "]:" + resoWidth[i].getValue());
            Logger.d("resoHeight[" + i + "]:" + resoHeight[i].getValue());
        }
    }


}
