/*
 * Fetches Appcoach ads by POSTing a JSON request and turning the response's ads.ad array into ads.
 * getAdsFromServer checks for a site id and opens a connection to a configurable URL. It then
 * serializes a ReqJson, whose constructor reads the id, advertising id, local IPv4 address,
 * country code and slot id from this processor, and sends the request synchronously. A missing id,
 * a failed request or any missing level of the response returns null.
 */
package com.tormerio.affiliateads.S2CAds.Appcoach;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdProcessor;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.c.session.SessionManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppcoachS2CAdProcessor extends S2CAdProcessor {
    public AppcoachS2CAdProcessor(String configName){
        super(configName);
    }

    @Override
    protected List<S2CAd> getAdsFromServer(int adCount) {
        // Without a site id the request cannot be tagged, so this returns null before any network
        // work.
        if (TextUtils.isEmpty(getId())){
            if (Logger.isDebugging()){
                Logger.debug("Appcoach need config id");
            }
            return null;
        }
        // The URL comes from the config path s2cAdsItem/<configName>/url. When that key is absent,
        // the Appcoach image endpoint is the default.
        HSHttpConnection httpConnection = getHttpConnection(HSConfig.getString("https://api.appcoachs.net/v1/m/image", "s2cAdsItem", configName, "url"), HttpRequest.HttpMethod.POST);
        httpConnection.setHeader("Content-Type","application/json");
        // The site id is sent twice: in this header and in the body's site.id.
        httpConnection.setHeader("X-AppcoachS-Site", getId());

        String jsonBody = new Gson().toJson(new ReqJson(this));
        Logger.debug("send req " + jsonBody);

        httpConnection.setBody(jsonBody);
        // Sends the request and waits for the response, so isSuccessful and getResponseJson below
        // see the finished result.
        httpConnection.startSync();
        if (httpConnection.isSuccessful()) {
            JSONObject jsonObject = httpConnection.getResponseJson();
            if (jsonObject != null) {
                // Each optJSONObject/optJSONArray call yields null for a missing key or a wrong
                // type. Any break along the ads → ad path therefore ends in the final return null.
                JSONObject adsJsonObject = jsonObject.optJSONObject("ads");
                if (adsJsonObject != null) {
                    JSONArray adsArray = adsJsonObject.optJSONArray("ad");
                    if (adsArray != null) {
                        return fromJsonArray(adsArray);
                    }
                }
            }
        }
        return null;
    }

    private int getSlotId(){
        // Reads the slot id from s2cAdsItem/<configName>/slotid, or 0 when it is not configured.
        return HSConfig.getInteger(0, new String[]{"s2cAdsItem", configName, "slotid"});
    }

    // First non-loopback IPv4 address of the device, or null
    public String getLocalIpAddress() {
        try {
            // Walks the interfaces and their addresses in enumeration order and returns the first
            // one that is neither loopback nor IPv6. With several active networks, the result
            // depends on that order. A SocketException also ends in null, and the stack trace is
            // printed only when debugging.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        if(ip instanceof Inet4Address) {
                            return ip.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            if (Logger.isDebugging()){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gson serializes these public fields by name, giving a body shaped like
     * {"site":{"id":…},"device":{"ip","locale","android":{"gaid"},"os":{"name","version"}},"impression":[{"ads":20,"slotid":…}]}.
     */
    private static class ReqJson {
        public ReqJson(AppcoachS2CAdProcessor processor) {
            site.id = processor.getId();

            // The os and android beans start out null and exist only because they are created
            // here.
            device.os = new DeviceBean.OsBean();
            device.os.name = "Android";
            device.os.version = Build.VERSION.RELEASE;

            device.android = new DeviceBean.AndroidBean();
            device.android.gaid = processor.getAdvertisingId();

            // Can be null when no IPv4 address is found. Gson by default omits null fields, so the
            // ip key is then absent.
            device.ip = processor.getLocalIpAddress();
            device.locale = SessionManager.getInstance().getCountryCode();

            ImpressionBean impressionBean = new ImpressionBean();
            // The request asks for 20 ads, whatever count was passed to getAdsFromServer. The
            // single impression entry carries this count and the configured slot id.
            impressionBean.ads = 20;
            impressionBean.slotid = processor.getSlotId();
            impression.add(impressionBean);
        }

        public SiteBean site = new SiteBean();
        public DeviceBean device = new DeviceBean();
        public List<ImpressionBean> impression = new ArrayList<>();

        public static class ImpressionBean {
            public int ads;
            public int slotid;
        }

        public static class DeviceBean {
            public String ip;
            public String locale;
            public AndroidBean android;
            public OsBean os;

            public static class AndroidBean {
                public String gaid;
            }

            public static class OsBean {
                public String name;
                public String version;
            }
        }

        public static class SiteBean {
            public String id;
        }
    }
}
