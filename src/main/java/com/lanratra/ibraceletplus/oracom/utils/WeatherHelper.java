/*
 * Checks the active network and returns a NetType with proxy host, port and wap flag only for a
 * mobile connection with a non-empty default proxy host. WIFI, other types, no active network or
 * no connectivity service all yield null. It also builds ksoap2 HTTP transports for an endpoint.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.ksoap2.transport.HttpTransportSE;

public class WeatherHelper {

	public static NetType getNetType(Context ctx){
		ConnectivityManager managet=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(managet!=null){
			NetworkInfo info=managet.getActiveNetworkInfo();
			if(info!=null){
				String name=info.getTypeName();
				if(name.equalsIgnoreCase("WIFI")){
					//wifi
					return null;
				}else if(name.equalsIgnoreCase("MOBILE")){
					//wap

					String host=Proxy.getDefaultHost();
					if(host!=null&&!host.equals("")){
						NetType nt=new NetType();
						nt.setProxy(host);
						nt.setPort(Proxy.getDefaultPort());
						nt.setWap(true);
						return nt;
					}else{
						//net
						return null;
					}
				}else{
					return null;
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	public static HttpTransportSE getHttpTransportSE(String endpoint,String nettype){
		HttpTransportSE trans=null;
		// nettype must not be null, since equalsIgnoreCase is called on it; both branches build
		// the transport from the endpoint alone.
		if(!nettype.equalsIgnoreCase("wifi")){
			trans=new HttpTransportSE(endpoint);
		}else{
			trans=new HttpTransportSE(endpoint);
		}
		return trans;
	}
}
