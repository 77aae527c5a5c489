/*
 * Builds the JSON body for the Yandex locator API from nearby cell towers and visible Wi-Fi access
 * points. buildRequest always adds a common block with version and key, and an ip block with the
 * loopback address. It adds gsm_cells and wifi_networks only when they are non-empty. Exceptions
 * from collectCellTowers abort the whole build. collectWifiNetworks returns an empty array when
 * Wi-Fi is off.
 */
package ru.zenrenix.taxophone.provider.location.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class YandexLocationRequest {
	/**
	 * Read from resources when the class is initialised, so the application context must exist
	 * before this class is first touched.
	 */
	public static final String apiKey = TaxophoneApplication.getAppContext().getString(R.string.yandex_locator_key);

	/**
	 * Builds a Yandex locator request using available signal sources from Android.
	 */
	public static JsonObject buildRequest(final AppCompatActivity context) throws Exception {
		final JsonObject common = new JsonObject();
		common.addProperty("version", "1.0");
		common.addProperty("api_key", apiKey);

		final JsonObject request = new JsonObject();
		request.add("common", common);

		// Cells are collected first, so a missing permission or operator code throws before Wi-Fi
		// is read.
		final JsonArray cellTowers = collectCellTowers(context);
		if (cellTowers.size() > 0) {
			request.add("gsm_cells", cellTowers);
		}

		final JsonArray wifiNetworks = collectWifiNetworks();
		if (wifiNetworks.size() > 0) {
			request.add("wifi_networks", wifiNetworks);
		}

		final JsonObject ipv4 = new JsonObject();
		ipv4.addProperty("address_v4", "127.0.0.1");
		request.add("ip", ipv4);

		return request;
	}

	/**
	 * Uses the scan results the system already holds and does not start a new scan. Each non-null
	 * result becomes an upper-cased BSSID as mac plus its level, which ScanResult gives in dBm, as
	 * signal_strength.
	 */
	private static JsonArray collectWifiNetworks() {
		final JsonArray wifiNetworks = new JsonArray();
		final WifiManager wifiManager = (WifiManager) TaxophoneApplication.getAppContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null && !scanResults.isEmpty()) {
				for (ScanResult scanResult : scanResults) {
					if (scanResult != null) {
						JsonObject wifi = new JsonObject();
						wifi.addProperty("mac", scanResult.BSSID.toUpperCase());
						wifi.addProperty("signal_strength", scanResult.level);
						wifiNetworks.add(wifi);
					}
				}
			}
		}

		return wifiNetworks;
	}

	/**
	 * The checks run in order. With no TelephonyManager it returns an empty array. A missing
	 * coarse-location permission throws. An empty operator code throws. A null cell list returns
	 * an empty array. Otherwise each GSM, LTE or WCDMA cell with a known identity becomes one
	 * entry.
	 */
	private static JsonArray collectCellTowers(AppCompatActivity context) throws Exception {
		final JsonArray gsmCells = new JsonArray();
		final TelephonyManager tm = (TelephonyManager) TaxophoneApplication.getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return gsmCells;
		}

		int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			throw new Exception("Permission not granted");
		}

		// The operator code is MCC followed by MNC. A value such as "12345" splits into
		// countrycode "123" and operatorid "45" below.
		final String networkOperatorCode = tm.getNetworkOperator();
		if (networkOperatorCode == null || networkOperatorCode.isEmpty()) {
			throw new Exception("NetworkOperator empty error");
		}

		final List<CellInfo> allCellInfo = tm.getAllCellInfo();
		if (allCellInfo == null) {
			return gsmCells;
		}

		for (CellInfo cellInfo : allCellInfo) {
			// -1 marks a field the type branches did not fill. Only the WCDMA branch on SDK below
			// 18 leaves it unfilled, and that later throws "Empty cell error" for the whole
			// request.
			int cid = -1;
			int lac = -1;
			// Cell types not handled below, e.g. anything other than GSM, LTE or WCDMA, are
			// skipped.
			int signalStrength = 0;
			// A new object is made for each cell; skipped cells leave theirs unused.
			final JsonObject gsm = new JsonObject();

			if (cellInfo instanceof CellInfoGsm) {
				CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
				CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();

				cid = cellIdentityGsm.getCid();
				lac = cellIdentityGsm.getLac();
				signalStrength = cellSignalStrengthGsm.getDbm();
			} else if (cellInfo instanceof CellInfoLte) {
				CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
				CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();

				// For LTE, the cell identity (CI) and tracking area code (TAC) stand in the cellid
				// and lac fields.
				cid = cellIdentityLte.getCi();
				lac = cellIdentityLte.getTac();
				signalStrength = cellSignalStrengthLte.getDbm();
			} else if (cellInfo instanceof CellInfoWcdma) {
				if (Build.VERSION.SDK_INT >= 18) {
					CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
					CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();

					cid = cellIdentityWcdma.getCid();
					lac = cellIdentityWcdma.getLac();
					signalStrength = cellSignalStrengthWcdma.getDbm();
				}
			} else {
				continue;
			}

			// Cells whose identity is unknown report Integer.MAX_VALUE and are skipped.
			if (cid == Integer.MAX_VALUE || lac == Integer.MAX_VALUE) {
				continue;
			}

			// Unlike the skip above, this throws and aborts the whole request rather than dropping
			// one cell.
			if (cid == -1) {
				throw new Exception("Empty cell error");
			}

			if (lac == -1) {
				throw new Exception("Empty location error");
			}

			// The operator code must have at least three characters, or substring throws
			// StringIndexOutOfBoundsException.
			gsm.addProperty("countrycode", networkOperatorCode.substring(0, 3));
			gsm.addProperty("operatorid", networkOperatorCode.substring(3));
			gsm.addProperty("cellid", cid);
			gsm.addProperty("lac", lac);
			// Signal strength is the value reported by getDbm for the cell type.
			gsm.addProperty("signal_strength", signalStrength);
			gsmCells.add(gsm);
		}

		return gsmCells;
	}
}
