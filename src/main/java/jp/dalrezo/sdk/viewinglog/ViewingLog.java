/*
 * Records one playback session as text and passes it on for upload through files on external
 * storage. The constructor draws a random session number and checks the WRITE_EXTERNAL_STORAGE
 * permission. Rows are appended under a lock on sb. writeToFile copies the buffer out on a new
 * thread while holding that same lock, then clears it. The session number and the current date
 * together name the file, and ViewingLogSendService reads that file from the same folder.
 */
package jp.dalrezo.sdk.viewinglog;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.util.MyUUID;

/**
 * Collects one playback session's log rows as tab-separated text in sb. The header rows come
 * first, then the start row, then one row per event. The buffer is written out by writeToFile
 * on stop, or once it passes BUFFER_MAX_SIZE; each written file starts ViewingLogSendService.
 */
public class ViewingLog {

	public static final boolean USE_VIEWING_LOG = true;

	private static final boolean LOG_FLAG = true;

	/**
	 * Compared with sb.length(), which counts chars, not bytes, so 10485760 chars can take more
	 * than 10 MB once written as UTF-8.
	 */
	private static final long BUFFER_MAX_SIZE = 10485760; //10MByte

	static final String SD_FILE = "log.txt";

	/**
	 * Folder under the external storage root; ViewingLogSendService lists this same folder, so
	 * both classes must agree on it.
	 */
	static final String SD_FOLDER = "jp.dalrezo.dalrezoSdk";


	private String movieId = "";
	/**
	 * Set once per instance to a value from 0 to 99999; it tags every row and is part of the file
	 * name.
	 */
	private String autoMovieId = null;


	private Context context;

	private StringBuffer sb = null;

	/**
	 * Set false by the constructor when the permission is missing; rows are still built, but
	 * writeToFile then discards them.
	 */
	private boolean storagePermission = true;


	private static final String ACTION_START = "PlayStart";
	private static final String ACTION_PAUSE = "Pause";
	private static final String ACTION_RESUME = "Resume";
	private static final String ACTION_STOP = "Stop";
	private static final String ACTION_EOS = "EOS";

	private static final String ACTION_REPEAT = "Repeat";
	private static final String ACTION_PLAYING = "Playing";



	/**
	 * Fifteen columns, in the order startMovieLog fills them: eight session fields, then the seven
	 * fields getWifiInfo returns already tab-joined.
	 */
	private static final String [] START_LOG_HEADER = {
		"日付","動作種別","自動採番ID","コンテンツID","アプリケーションID","水平解像度","垂直解像度","UUID","SSID","bSSID","IPaddress","MACaddress","NetworkID","LinkSpeed","RSSI"
	};

	/**
	 * Eleven columns, in the order addPlayingLog writes them: date, action, session number,
	 * content ID, temperature, PTS, three direction values and two view-angle values.
	 */
	private static final String [] PLAYING_LOG_HEADER = {
		"日付","動作種別","自動採番ID","コンテンツID","温度","PTS","視線方向X","視線方向Y","視線方向Z","視野角X","視野角Y"
	};


	public ViewingLog(Context context, String movieId) {

		sb = new StringBuffer();

		this.context = context;
		this.movieId = movieId;

		// nextInt(100000) yields 0 to 99999, so two sessions can draw the same number.
		autoMovieId = String.valueOf(new Random().nextInt(100000));


		//ストレージ書き込み許可チェック
		if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			storagePermission = false;
			sb.delete(0, sb.capacity());

			return;
		}
	}

	/**
	 * Call once before the add* methods so the buffer opens with the start header, the start row
	 * and then the header for event rows.
	 */
	public void startMovieLog(int width, int height) {

		for(int i = 0; i < START_LOG_HEADER.length; i++){
			if(i > 0){
				sb.append("\t");
			}
			sb.append(START_LOG_HEADER[i]);
		}
		sb.append("\r\n");

		// Date.toString gives a text form in the device's default time zone, unlike the yyyyMMdd
		// form used in the file name.
		String cdt = String.valueOf(new Date());
		sb.append(cdt + "\t");
		sb.append(ACTION_START + "\t");
		sb.append(autoMovieId + "\t");
		sb.append(movieId + "\t");
		sb.append(getCurrentPackage() + "\t");
		sb.append(width + "\t");
		sb.append(height + "\t");
		sb.append(new MyUUID(context).getSavedUUID() + "\t");
		// No tab follows getWifiInfo because its seven fields already carry their own separators.
		sb.append(getWifiInfo());
		sb.append("\r\n");

		for(int i = 0; i < PLAYING_LOG_HEADER.length; i++){
			if(i > 0){
				sb.append("\t");
			}
			sb.append(PLAYING_LOG_HEADER[i]);
		}
		sb.append("\r\n");
	}


	/**
	 * vec must hold at least three values and viewPoint at least two, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addPlayingLog(float[] vec, float[] viewPoint, long pts)
	{
		synchronized (sb) {

			String cdt = String.valueOf(new Date());
			sb.append(cdt + "\t");
			sb.append(ACTION_PLAYING + "\t");
			sb.append(autoMovieId + "\t");
			sb.append(movieId + "\t");
			sb.append(getTemperature() + "\t");
			sb.append(String.valueOf(pts) + "\t");
			sb.append(vec[0] + "\t");
			sb.append(vec[1] + "\t");
			sb.append(vec[2] + "\t");
			sb.append(viewPoint[0] + "\t");
			sb.append(viewPoint[1]);
			sb.append("\r\n");
		}
		// The check runs after the lock is released, and the write happens on another thread, so
		// rows added before that thread takes the lock go out in the same batch.
		if (sb.length() > BUFFER_MAX_SIZE) {
			writeToFile();
		}
	}

	/**
	 * Keeps the date, action, ID and PTS positions of a playing row but leaves temperature and the
	 * view fields empty; it never starts a write.
	 */
	public void addRepeatLog(long pts)
	{
		synchronized (sb) {

			String cdt = String.valueOf(new Date());
			sb.append(cdt + "\t");
			sb.append(ACTION_REPEAT + "\t");
			sb.append(autoMovieId + "\t");
			sb.append(movieId + "\t");

			sb.append("\t");  	//温度データは入れない

			sb.append(String.valueOf(pts) + "\t");
			sb.append("\t");  	//Vec_xyzは入れない
			sb.append("\t");
			sb.append("\t");
			sb.append("\t");
			sb.append("\t");
			sb.append("\r\n");
		}
	}


	public void addStopLog(long pts)
	{
		synchronized (sb) {

			String cdt = String.valueOf(new Date());
			sb.append(cdt + "\t");
			sb.append(ACTION_STOP + "\t");
			sb.append(autoMovieId + "\t");
			sb.append(movieId + "\t");
			sb.append("\t");  	//温度データは入れない
			sb.append(String.valueOf(pts) + "\t");
			sb.append("\t");  	//Vec_xyzは入れない
			sb.append("\t");
			sb.append("\t");
			sb.append("\t");
			sb.append("\t");
			sb.append("\r\n");
		}
		// Every stop flushes the buffer, and when permission was granted it also starts the upload
		// service.
		writeToFile();
	}

	private void writeToFile()
	{
		//別スレッドで実行する
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					// Holding the sb lock for the whole write makes the add* methods wait until
					// the buffer is cleared.
					synchronized (sb) {

						// Without storage permission the rows are dropped, nothing is written and
						// the service is not started.
						if(storagePermission == false) {
							sb.delete(0, sb.capacity());
							return;
						}

						// Uses the date at write time, so a session that crosses midnight
						// continues in a new file.
						String strDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

						// The log is appended to "<yyyyMMdd>_<autoMovieId>_log.txt.tmp" and then
						// renamed to the same name without ".tmp". A saved file not yet uploaded
						// is moved back to the tmp name first, so its rows are kept.
						String tmpFile = Environment.getExternalStorageDirectory().getPath() + "/" + SD_FOLDER + "/" + strDate + "_" + autoMovieId + "_" + SD_FILE + ".tmp";
						String saveFile = Environment.getExternalStorageDirectory().getPath() + "/" + SD_FOLDER + "/" + strDate + "_" + autoMovieId + "_" + SD_FILE;

						File file = new File(tmpFile);
						// mkdir creates only the last folder level, and its result is ignored; it
						// does nothing when the folder exists.
						file.getParentFile().mkdir();
						Logger.d("LogFile用にフォルダを作成");

						try {
							// The rename's result is ignored: when there is no saved file yet, the
							// append below creates a fresh tmp file.
							new File(saveFile).renameTo(file);
							FileOutputStream fos = new FileOutputStream(file, true);
							OutputStreamWriter ow = new OutputStreamWriter(fos, "UTF-8");
							BufferedWriter writer = new BufferedWriter(ow);
							// The buffer already ends in CRLF, so the extra CRLF leaves a blank
							// line after each batch.
							writer.write(sb + "\r\n");
							// Cleared before flush and close; if either of those throws, the catch
							// skips the rename and the service start, and these rows are no longer
							// in the buffer.
							sb.delete(0, sb.capacity());

							writer.flush();
							Logger.d("debugtest", "Fileflush");
							writer.close();
							Logger.d("debugtest", "Fileclose");

							file.renameTo(new File(saveFile));
							// Started after each successful write; each start re-arms the
							// service's hourly timer.
							context.startService(new Intent(context, ViewingLogSendService.class));

						}catch (Exception e){
							e.printStackTrace();
							Logger.e("writeToFile Error!!!!");
						}
					}
				}
			}
		).start();
	}

	private String getTemperature()
	{
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
		// intent without registering anything.
		Intent batteryStatus = context.registerReceiver(null, intentFilter);
		// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 means 31.2 °C; -1 is written
		// when the extra is absent.
		int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		return String.valueOf(temperature);
	}

	private String getCurrentPackage()
	{
		String pname = context.getPackageName();
		Logger.d("現在のpackage名：" + pname);

		return pname;
	}

	private String getWifiInfo()
	{
		WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();

		String ssid = wi.getSSID();
		ssid += "\t";

		String bssid = wi.getBSSID();
		bssid += "\t";

		int ip = wi.getIpAddress();
		String ipAddress = String.format("%02d.%02d.%02d.%02d\t",
				(ip >> 0) & 0xff,
				(ip >> 8) & 0xff,
				(ip >> 16) & 0xff,
				(ip >> 24) & 0xff
		);

		String macAddress = wi.getMacAddress();
		macAddress += "\t";

		String networkID = String.valueOf(wi.getNetworkId());
		networkID += "\t";

		String linkSpeed = String.valueOf(wi.getLinkSpeed());
		linkSpeed += "\t";

		int rssi = wi.getRssi();

		// calculateSignalLevel with 5 levels returns 0 to 4, so the field reads like "-60 / Level
		// : n/4".
		String signalLevel = String.format("%d / Level : %d/4", rssi, WifiManager.calculateSignalLevel(rssi, 5));

		return ssid + bssid + ipAddress + macAddress + networkID + linkSpeed + signalLevel;
	}

}
