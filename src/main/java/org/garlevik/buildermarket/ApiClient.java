/*
 * Singleton client for the JSON API behind BASE, keeping session cookies (persisted as JSON in
 * SecureStore), an in-memory CSRF token, a bearer remember token and the cached user object. get,
 * post, messages and chunk all funnel into request, which adds op to the query, sends either a
 * form body with a csrf field or a raw body with an X-CSRF-Token header, merges Set-Cookie values,
 * and parses the JSON reply. Each successful reply updates the stored token, csrf and user, so
 * later calls see the new session. post fetches the session op first whenever no CSRF token is
 * held yet, and commerce reuses the same cookies against a separate endpoint.
 */
package org.garlevik.buildermarket;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ApiClient {
    static final String BASE = "https://buildermarket.example/builder/community2/native-api.php";
    /**
     * Carries the HTTP status so callers can tell a 401 from other errors; the ForUser methods
     * throw it with 401 themselves.
     */
    static class Failure extends IOException { final int status; Failure(String message,int code){super(message); status=code;} }
    private static ApiClient instance;
    final SecureStore store;
    /**
     * Insertion order keeps the Cookie header stable; a later Set-Cookie with the same name
     * overwrites the earlier value.
     */
    private final Map<String,String> cookies = new java.util.LinkedHashMap<>();
    /**
     * Starts empty on every process start, so the first post always goes through the session fetch
     * in post.
     */
    private String csrf = "";
    /**
     * A parse error part way through leaves only the cookies read so far.
     */
    private ApiClient(Context c){ store=new SecureStore(c); try{JSONObject j=new JSONObject(store.get("cookies","{}")); for(java.util.Iterator<String> it=j.keys(); it.hasNext();){ String k=it.next(); cookies.put(k,j.getString(k)); }}catch(Exception ignored){} }
    /**
     * Holds the application context so no activity is kept alive; synchronized so only one
     * instance is ever built.
     */
    synchronized static ApiClient get(Context c){ if(instance==null)instance=new ApiClient(c.getApplicationContext()); return instance; }
    /**
     * 24 random bytes become 48 lowercase hex characters.
     */
    static String nonce(){byte[] b=new byte[24]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder();for(int i=0;i<24;i++)s.append(String.format(Locale.ROOT,"%02x",b[i]));return s.toString();}
    /**
     * Reads alternating key/value pairs, so params("a","1","b","2") gives {a=1, b=2}; an odd count
     * throws on the last key and a repeated key keeps the later value.
     */
    static Map<String,String> params(String... kv){Map<String,String>m=new java.util.LinkedHashMap<>();for(int i=0;i<kv.length;i+=2)m.put(kv[i],kv[i+1]);return m;}
    /**
     * For example {op=session, q=a b} becomes "op=session&q=a+b"; an empty map gives "".
     */
    static String encode(Map<String,String>m){StringBuilder s=new StringBuilder();for(Map.Entry<String,String>e:m.entrySet()){if(s.length()>0)s.append('&');s.append(enc(e.getKey())).append('=').append(enc(e.getValue()));}return s.toString();}
    static String enc(String v){try{return URLEncoder.encode(v,"UTF-8");}catch(Exception e){throw new IllegalStateException(e);}}
    synchronized String cookieHeader(){StringBuilder s=new StringBuilder();for(Map.Entry<String,String>e:cookies.entrySet()){if(s.length()>0)s.append("; ");s.append(e.getKey()).append('=').append(e.getValue());}return s.toString();}
    /**
     * Returns 0 when no user is stored or it has no id, which the ForUser guards treat as a
     * mismatch.
     */
    int userId(){try{return new JSONObject(store.get("user","{}")).optInt("id");}catch(Exception e){return 0;}}
    JSONObject userIdentity(){try{return new JSONObject(store.get("user","{\"name\":\"Builder\"}"));}catch(Exception e){return new JSONObject();}}
    String userName(){try{return new JSONObject(store.get("user","{}")).optString("name","Builder");}catch(Exception e){return "Builder";}}
    synchronized JSONObject get(String op,Map<String,String>q)throws Exception{return request(op,q,null,null);}
    /**
     * For login, a 401 from the first session fetch has already cleared the stored user and token
     * inside request, so the second fetch goes out without an Authorization header.
     */
    synchronized JSONObject post(String op,Map<String,String>f)throws Exception{ if(csrf.isEmpty()||op.equals("login")||op.equals("logout")){ try{get("session",params());}catch(Failure e){ if(e.status==401&&op.equals("login")) get("session",params()); else throw e; } } return request(op,params(),f,null);}
    synchronized JSONObject postForUser(int expectedUser,String op,Map<String,String>f)throws Exception{
        // Stops queued work from resuming under another account; an expectedUser of 0 or less
        // always fails.
        if(expectedUser<=0||userId()!=expectedUser)throw new Failure("Sign in to the same account to resume.",401);
        return post(op,f);
    }
    synchronized JSONObject chunkForUser(int expectedUser,String id,long offset,byte[] data)throws Exception{
        if(expectedUser<=0||userId()!=expectedUser)throw new Failure("Sign in to the same account to resume.",401);
        return chunk(id,offset,data);
    }
    /**
     * Sends its fields as a form body, which gives it a csrf field, so it also makes sure a token
     * is held first.
     */
    synchronized JSONObject messages(int conversation,int after,String visible,boolean active)throws Exception{ if(csrf.isEmpty()) get("session",params()); return request("messages",params("conversation",String.valueOf(conversation)),params("after",String.valueOf(after),"visible",visible,"typing",active?"1":"0"),null);}
    /**
     * A raw body makes request use POST, a 60 s read timeout and the CSRF header instead of a form
     * field.
     */
    synchronized JSONObject chunk(String id,long offset,byte[]data)throws Exception{return request("upload_chunk",params("upload",id,"offset",String.valueOf(offset)),null,data);}
    synchronized JSONObject commerce(String kind,JSONObject body)throws Exception{
        // Only these two values are allowed, since kind is pasted into the URL path.
        if(!kind.equals("sale")&&!kind.equals("donation"))throw new IllegalArgumentException("Unknown checkout");
        URL url=new URL("https://buildermarket.example/builder/"+kind+"-api.php");
        HttpURLConnection c=(HttpURLConnection)url.openConnection();
        // With redirects not followed, a 3xx status is read as a normal body and then rejected as
        // non-2xx.
        c.setConnectTimeout(20000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Cookie",cookieHeader());
        try{
            if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");byte[]raw=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(raw.length);try(OutputStream out=c.getOutputStream()){out.write(raw);} }
            int code=c.getResponseCode();
            // Cookies are merged and saved even when the status is an error.
            for(Map.Entry<String,java.util.List<String>> h:c.getHeaderFields().entrySet())if("Set-Cookie".equalsIgnoreCase(h.getKey()))for(String raw:h.getValue())for(HttpCookie one:HttpCookie.parse(raw))cookies.put(one.getName(),one.getValue());
            store.put("cookies",new JSONObject(cookies).toString());
            // The error stream can be null, which becomes a Failure carrying the status.
            InputStream src=code>=400?c.getErrorStream():c.getInputStream(); if(src==null)throw new Failure("Payment service unavailable. Retry this saved request.",code);
            // The limit is on characters after readLine drops line breaks, which JSON parsing does
            // not need.
            StringBuilder raw=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(src,StandardCharsets.UTF_8))){String line;while((line=r.readLine())!=null){raw.append(line);if(raw.length()>1000000)throw new IOException("Response too large");}}
            JSONObject j; try{j=new JSONObject(raw.toString());}catch(Exception e){throw new Failure("Payment service unavailable. Retry this saved request.",code);}
            if(code<200||code>=300)throw new Failure(j.optString("error","Could not complete request."),code); return j;
        }finally{c.disconnect();}
    }
    private JSONObject request(String op,Map<String,String>q,Map<String,String>f,byte[]raw)throws Exception{return request(op,q,f,raw,true);}
    private JSONObject request(String op,Map<String,String>q,Map<String,String>f,byte[]raw,boolean retryExpiredSession)throws Exception{
        // Copies q so the caller's map is untouched; op is put last and replaces any op key in q.
        Map<String,String> all=new java.util.LinkedHashMap<>(q); all.put("op",op);
        URL url=new URL(BASE+"?"+encode(all)); HttpURLConnection c=(HttpURLConnection)url.openConnection();
        // Raw uploads get 60 s to respond, other calls 30 s.
        c.setConnectTimeout(20000); c.setReadTimeout(raw==null?30000:60000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept","application/json"); String token=store.get("remember_token",""); if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token); c.setRequestProperty("User-Agent","BuilderMarketAndroid/0.12-native");
        c.setRequestProperty("Cookie",cookieHeader());
        try{
            // Fixed-length streaming needs the exact byte count, so the body is fully encoded
            // before anything is written.
            if(f!=null||raw!=null){c.setRequestMethod("POST");c.setDoOutput(true);byte[]b;if(raw!=null){b=raw;c.setRequestProperty("Content-Type","application/octet-stream");c.setRequestProperty("X-CSRF-Token",csrf);}else{Map<String,String>body=new java.util.LinkedHashMap<>(f);body.put("csrf",csrf);b=encode(body).getBytes(StandardCharsets.UTF_8);c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");}c.setFixedLengthStreamingMode(b.length);try(OutputStream out=c.getOutputStream()){out.write(b);}}
            int code=c.getResponseCode();
            for(Map.Entry<String,java.util.List<String>> h:c.getHeaderFields().entrySet())if("Set-Cookie".equalsIgnoreCase(h.getKey()))for(String header:h.getValue())for(HttpCookie cook:HttpCookie.parse(header))cookies.put(cook.getName(),cook.getValue());
            store.put("cookies",new JSONObject(cookies).toString());
            InputStream src=code>=400?c.getErrorStream():c.getInputStream(); StringBuilder b=new StringBuilder();
            // A null stream leaves the text empty, which then fails JSON parsing below.
            if(src!=null)try(BufferedReader r=new BufferedReader(new InputStreamReader(src,StandardCharsets.UTF_8))){String s;while((s=r.readLine())!=null){b.append(s);if(b.length()>4000000)throw new IOException("Response too large");}}
            JSONObject j; try{j=new JSONObject(b.toString());}catch(Exception e){throw new Failure("The service is unavailable. Please try again.",code);}
            // Expired CSRF token or session on a POST: refresh the session once and retry, unless the signed-in user changed.
            if(code==403&&retryExpiredSession&&(f!=null||raw!=null)&&("csrf_expired".equals(j.optString("code"))||"Session expired. Sign in again.".equals(j.optString("error")))){int expectedSignIn=userId();c.disconnect();request("session",params(),null,null,false);if(expectedSignIn>0&&userId()!=expectedSignIn)throw new Failure("Please sign in again to continue.",401);return request(op,q,f,raw,false);}
            // A 401 clears the stored user and token, so userId() returns 0 afterwards.
            if(code<200||code>=300){ if(code==401){store.put("user","{}");store.put("remember_token","");} throw new Failure(j.optString("error","Please try again."),code);}
            if(j.has("remember_token"))store.put("remember_token",j.optString("remember_token",""));
            // A reply with an explicit null user means signed out, so the remember token is
            // dropped too.
            if(j.has("user")&&j.isNull("user"))store.put("remember_token","");
            // A null user is stored as "{}" so the user accessors still parse it.
            if(j.has("csrf")){csrf=j.getString("csrf");store.put("csrf",csrf);} if(j.has("user"))store.put("user",j.isNull("user")?"{}":j.getJSONObject("user").toString()); return j;
        }finally{c.disconnect();}
    }
}
