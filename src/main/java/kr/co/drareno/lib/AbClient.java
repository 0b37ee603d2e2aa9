/*
 * Sends HTTP requests on AsyncTasks and hands each outcome to a single listener on the main
 * thread. A Req names the URL, fills an HttpReqBuilder and makes an empty Res. Serial requests
 * share one static client, and at most one runs at a time. Each parallel request gets a new client
 * that shares the cookie store and is closed afterwards. A 2xx response is parsed by Res.from, a
 * 3xx counts as success unparsed, other statuses give ERR_HTTP and any exception gives ERR_NET;
 * stopping reports ERR_CANCEL before cancelling the task.
 */
package kr.co.drareno.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AbClient
{
	public interface OnSubmitListener
	{
		void onSubmit(Req req, Res res);
	}

	/**
	 * Result base: err holds one of the ERR_ codes, and from() fills headers with every response
	 * header.
	 */
	public static abstract class Res
	{
		public int err;
		public String errMsg;

		public abstract void from(HttpResponse res) throws Exception;
		
		Header[] headers;
	}

	public static abstract class EntityStringRes extends Res
	{
		public String resEntity;
		
		@Override
		public void from(HttpResponse res) throws Exception
		{
			headers = res.getAllHeaders();
			// Success is set before the body is read; a read failure still propagates and ends as
			// ERR_NET.
			this.err = AbClient.ERR_SUCCESS;
			this.resEntity = EntityUtils.toString(res.getEntity());

			if (AbClient.isDebug)
				Log.d(AbClient.logTag, "EntityStringRes, res:" + resEntity);
		}
	}
	
	public static abstract class BitmapRes extends Res
	{
		public Bitmap bm;

		@Override
		public void from(HttpResponse res) throws Exception
		{
			headers = res.getAllHeaders();
			// err is left as newRes set it; decodeStream returns null for data it cannot decode as
			// an image.
			bm = BitmapFactory.decodeStream(res.getEntity().getContent());
		}
	}
	
	public static abstract class JSONRes extends Res
	{
		@Override
		public void from(HttpResponse res) throws Exception
		{
			headers = res.getAllHeaders();
			
			JSONObject r = AbClient.parseResponseJson(res);
			// getInt throws when the key is missing, which the request methods turn into ERR_NET;
			// errMsg is optional.
			this.err = r.getInt(AbClient.errKey);
			
			if (r.has(AbClient.errMsgKey))
				this.errMsg = r.getString(AbClient.errMsgKey);
			
			// from(JSONObject) runs only for ERR_SUCCESS, that is, when the body carries "err": 1.
			if (this.err == AbClient.ERR_SUCCESS)
				from(r);
		}

		protected abstract void from(JSONObject json) throws Exception;
	}
	
	public static abstract class BitmapJSONRes extends JSONRes
	{
		public Bitmap bm;

		@Override
		protected void from(JSONObject r) throws Exception
		{
			String b64 = r.getString("image");
			// err starts as ERR_INVALID_ARG and becomes success only for a non-empty "image"
			// string; a missing key throws instead and ends as ERR_NET.
			err = AbClient.ERR_INVALID_ARG;

			if (b64 != null && !b64.isEmpty())
			{
				err = AbClient.ERR_SUCCESS;
				Log.d(AbClient.logTag, "BitmapJSONRes, new Bitmap data");

				// Decoded as one unbroken Base64 string. Malformed input throws and ends as
				// ERR_NET, while bytes that are not an image leave bm null.
				byte[] imageAsBytes = Base64.decode(b64, Base64.NO_WRAP);
				bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			}
		}
	}

	public static abstract class Req
	{
		protected abstract Res newRes();

		protected abstract HttpReqBuilder to();

		protected abstract String getUrl();
	}
	
	public static class GetBuilder extends HttpReqBuilder{
		public GetBuilder()
		{
			super(GET);
		}
	}
	
	public static class PostBuilder extends HttpReqBuilder{
		public PostBuilder()
		{
			super(POST);
		}
	}
	/**
	 * Keeps parameters in insertion order in two parallel lists, so repeated names are all sent.
	 */
	public static class HttpReqBuilder
	{
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<Object> paramValues = new ArrayList<Object>();
		int method;
		boolean hasBinary = false;
		public String multipartEnctype = "Multipart/related";

		HttpReqBuilder(int method)
		{
			this.method = method;
		}

		HttpGet buildGetRequest(String url)
		{
			logParams();
			StringBuilder sb = new StringBuilder();
			sb.append(url);
			sb.append("?");
			appendParams(sb);
			return new HttpGet(sb.toString());
		}

		void logParams()
		{
			if (AbClient.isDebug == false)
				return;

			int i, size = paramNames.size();

			for (i = 0; i < size; ++i)
				Log.d("HttpReqBuilder", "\t" + paramNames.get(i) + ":" + paramValues.get(i));
		}

		void appendParams(StringBuilder sb)
		{
			int i, size = paramNames.size();
			String name;
			Object value;

			for (i = 0; i < size; ++i)
			{
				name = paramNames.get(i);
				value = paramValues.get(i);

				// Only a GET with a File or byte[] parameter gets here; the request methods catch
				// the RuntimeException as ERR_NET.
				if (!(value instanceof String))
					throw new RuntimeException("invalid type of " + name);
				
				if (i != 0)
					sb.append("&");

				sb.append(name);
				sb.append("=");
				try
				{
					sb.append(URLEncoder.encode((String) value, "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		HttpPost buildPostRequest(String url)
		{
			logParams();

			HttpPost post = new HttpPost(url);

			// Any File or byte[] parameter switches the whole body to multipart; otherwise the
			// body is a form-urlencoded string built like a query.
			if (hasBinary)
			{
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				int i, size = paramNames.size();
				String name;
				Object value;

				for (i = 0; i < size; ++i)
				{
					name = paramNames.get(i);
					value = paramValues.get(i);

					if (value instanceof String)
						builder.addTextBody(name, (String) value, ContentType.create(multipartEnctype, "UTF-8"));
					else if (value instanceof File)
						builder.addBinaryBody(name, (File) value);
					else if (value instanceof byte[])
						builder.addBinaryBody(name, (byte[]) value);
				}

				HttpEntity multipartEntity = builder.build();

				post.setEntity(multipartEntity);
			}
			else
			{
				StringBuilder sb = new StringBuilder();

				appendParams(sb);

				StringEntity ent = null;

				try
				{
					ent = new StringEntity(sb.toString(), "UTF-8");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// If building the entity fails, the POST is sent without a body.
				if (ent != null)
				{
					ent.setContentType("application/x-www-form-urlencoded");
					post.setEntity(ent);
				}
			}

			return post;
		}

		HttpUriRequest toHttpRequest(String url)
		{
			HttpUriRequest req = null;

			if (method == GET)
				req = buildGetRequest(url);
			else if(method == POST)
				req = buildPostRequest(url);

			// Headers in the static addHeader map go on every request from any builder; setHeader
			// replaces a header of the same name rather than adding a second one.
			if (addHeader != null)
			{
				Iterator<Entry<String, String>> it = addHeader.entrySet().iterator();
				Map.Entry<String, String> e;

				while (it.hasNext())
				{
					e = it.next();

					if (AbClient.isDebug)
						Log.d("HttpReqBuilder", "toHttpReq, addHeader\t" + e.getKey() + ":" + e.getValue());

					req.setHeader(e.getKey(), e.getValue());
				}
			}

			return req;
		}

		public HttpReqBuilder put(String name, Object value)
		{
			paramNames.add(name);

			// null becomes an empty string, and File and byte[] are kept and mark the body as
			// binary. Anything else is stored as toString(), so 5 becomes "5".
			if (value == null)
				value = "";
			else if (!(value instanceof String))
			{
				if (value instanceof File || value instanceof byte[])
					hasBinary = true;
				else
					value = value.toString();
			}

			paramValues.add(value);

			return this;
		}
	}

	/**
	 * ERR_NO_RESULT equals 0, the value err holds when nothing sets it.
	 */
	public static final int ERR_NO_RESULT = 0;
	public static final int ERR_SUCCESS = 1;
	public static final int ERR_INVALID_ARG = 2;
	public static final int ERR_NET = 100;
	public static final int ERR_HTTP = 101;

	/** 요청을 취소한 경우 */
	public static final int ERR_CANCEL = 200;

	static String logTag = "DrarenoLib";

	final static int GET = 0;
	final static int POST = 1;
	/**
	 * Static state shared by every AbClient: the serial client, the extra headers, the keep-alive
	 * switch and the debug flag.
	 */
	static protected DefaultHttpClient httpClient;
	protected static HashMap<String, String> addHeader;
	protected static boolean doKeepAlive;

	static protected String errKey = "err";
	static protected String errMsgKey = "errMsg";
	protected Context context;

	protected static boolean isDebug;

	/**
	 * The serial request in flight, or null; parallelTasks holds parallel ones until they finish
	 * or are stopped.
	 */
	SubmitTask currentTask;
	ArrayList<SubmitTask> parallelTasks;
	OnSubmitListener listener = null;

	public AbClient(Context context)
	{
		// The serial client is made once and kept. Each new instance, however, replaces addHeader
		// with an empty map and sets isDebug false for all instances.
		if (httpClient == null)
			httpClient = createHttpClient();
		
		parallelTasks = new ArrayList<SubmitTask>();
		this.context = context;
		addHeader = new HashMap<String, String>();
		isDebug = false;
	}

	private Res executeRequest(Req req)
	{
		Res res = req.newRes();

		try
		{
			HttpReqBuilder reqBuilder;

			reqBuilder = req.to();

			HttpResponse httpRes = httpClient.execute(reqBuilder.toHttpRequest(req.getUrl()));
			int statusCode = httpRes.getStatusLine().getStatusCode();
			// Integer division picks the class. For example, 404 gives 4 and ends as ERR_HTTP with
			// the body logged, while 302 gives 3 and counts as success without reading the body.
			int statusClass = statusCode / 100;
			
			if (statusClass != 2 && statusClass!= 3)
			{
				Log.d(logTag, "status:" + statusCode + ", res:" + EntityUtils.toString(httpRes.getEntity()));
				res.err = ERR_HTTP;
				
				return res;
			}			

			if(statusClass == 3)
				res.err = ERR_SUCCESS;
			else
				res.from(httpRes);
		}
		catch (Exception e)
		{
			// Any exception from building, sending or parsing becomes ERR_NET.
			res.err = ERR_NET;
			e.printStackTrace();
		}

		return res;
	}

	static JSONObject parseResponseJson(HttpResponse httpRes) throws JSONException, IOException
	{
		String resStr = EntityUtils.toString(httpRes.getEntity());

		if (AbClient.isDebug)
			Log.d(AbClient.logTag, "res:" + resStr);

		return new JSONObject(resStr);
	}

	/**
	 * 병렬 요청시 사용하는 함수 
	 */
	private Res executeRequestWithNewClient(Req req)
	{
		Res res = req.newRes();
		DefaultHttpClient client = null;

		try
		{
			HttpReqBuilder reqBuilder;

			reqBuilder = req.to();

			// Created inside try, so a failure here also ends as ERR_NET; the finally closes the
			// client whether or not the request succeeded.
			client = createHttpClient();
			
			HttpResponse httpRes = client.execute(reqBuilder.toHttpRequest(req.getUrl()));
			int statusCode = httpRes.getStatusLine().getStatusCode();
			int statusClass = statusCode / 100;
			
			if (statusClass != 2 && statusClass!= 3)
			{
				Log.d(logTag, "status:" + statusCode + ", res:" + EntityUtils.toString(httpRes.getEntity()));
				res.err = ERR_HTTP;
				
				return res;
			}			

			if(statusClass == 3)
				res.err = ERR_SUCCESS;
			else
				res.from(httpRes);
		}
		catch (Exception e)
		{
			res.err = ERR_NET;
			e.printStackTrace();
		}
		finally
		{
			if (client != null)
				client.close();
		}

		return res;
	}
	
	static DefaultHttpClient createHttpClient()
	{
		SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();
		// No connection time-to-live and at most 16 connections per route; the connect timeout is
		// 60 s and the read timeout 30 s.
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry, -1, TimeUnit.MILLISECONDS, new ConnPerRouteBean(16));
		
		DefaultHttpClient client = new DefaultHttpClient(connectionManager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		// A parallel client reuses the serial client's cookie store, so cookies set by either kind
		// of request are sent by both; the very first client keeps its own.
		if (httpClient != null)
			client.setCookieStore(httpClient.getCookieStore());

		client.setReuseStrategy(new ConnectionReuseStrategy()
		{
			@Override
			public boolean keepAlive(HttpResponse response, HttpContext context)
			{
				// Read on each response, so setKeepAlive also affects clients already built; the
				// default false means connections are not kept for reuse.
				return doKeepAlive;
			}
		});

		return client;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		AbClient.doKeepAlive = keepAlive;
	}

	public void setOnSubmitListener(OnSubmitListener listener)
	{
		this.listener = listener;
	}

	public void startSubmit(Req req)
	{
		// Only one serial request runs at a time: the previous one is reported as ERR_CANCEL and
		// cancelled first.
		stopSubmit();
		Log.d(logTag, "Client, startSubmit(), req:" + req.getClass());
		
		currentTask = new SubmitTask(req);
		currentTask.execute();
	}

	@SuppressLint("NewApi")
	public void startSubmitParallel(Req req)
	{	
		Log.d(logTag, "Client, startSubmitParallel(), req:" + req.getClass());

		SubmitTask task = new SubmitTask(req, true);
		
		// Runs on the shared thread pool, so parallel requests run at the same time instead of
		// queuing on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Added after launch. onPostExecute removes it on the main thread, so when this is called
		// from there the removal cannot run before the add.
		parallelTasks.add(task);
	}

	public void stopSubmit()
	{
		if (currentTask == null)
			return;

		SubmitTask task = currentTask;
		// Cleared before the listener runs, so a stopSubmit made from inside the listener returns
		// at once.
		currentTask = null;

		if (listener != null)
		{
			Log.d(logTag, "Client, stopSubmit(), req:" + task.req.getClass());
			
			Res res = task.req.newRes();
			res.err = ERR_CANCEL;
			listener.onSubmit(task.req, res);
		}

		// cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so the
		// listener hears about this request only once.
		task.cancel(true);
	}
	
	public void stopSubmitParallel()
	{
		if(parallelTasks.size() == 0)
			return;
		
		// Detached before notifying, as in stopSubmit.
		ArrayList<SubmitTask> tasks = new ArrayList<SubmitTask>(parallelTasks);
		parallelTasks.clear();

		Iterator<SubmitTask> it = tasks.iterator();
		while(it.hasNext())
		{
			SubmitTask task = it.next();
			if (listener != null)
			{
				Log.d(logTag, "Client, stopSubmitParallel(), req:" + task.req.getClass());
				
				Res res = task.req.newRes();
				res.err = ERR_CANCEL;
				listener.onSubmit(task.req, res);
			}

			task.cancel(true);
		}
	}

	private class SubmitTask extends AsyncTask<Void, Integer, Res>
	{
		boolean parallel = false;
		Req req;

		SubmitTask(Req req)
		{
			this.req = req;
		}

		SubmitTask(Req req, boolean parallel)
		{
			this.req = req;
			this.parallel = parallel;
		}

		@Override
		protected Res doInBackground(Void... args)
		{
			Res res;
			
			if (parallel)
				res = executeRequestWithNewClient(req);
			else
				res = executeRequest(req);
			
			if (isCancelled())
				return null;

			return res;
		}

		@Override
		protected void onPostExecute(Res res)
		{
			Log.d(logTag, "Client, onPostExecute, req:" + req.getClass());
			
			// Runs on the main thread and frees the task's slot before the listener runs, so a
			// listener may start a new serial request straight away.
			if(parallel)
				parallelTasks.remove(this);
			else
				currentTask = null;
			
			if (listener != null)
				listener.onSubmit(req, res);
		}
	}
}
