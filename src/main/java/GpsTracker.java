/*
 * Records GPS fixes into an in-memory log, uploads that log over HTTP as binary records, and
 * builds a result page of totals such as distance, time and speed. start clears the log, restores
 * defaults, reads the upload settings and creates the header; addPoint then appends fixes and
 * updates the GpsState totals. shouldUpload tests the thresholds, and dispatch hands an upload to
 * a background thread that calls sendTrack, which posts the header and points and passes the
 * outcome to handleResult. All inner classes share one tracker's track, state and settings.
 * addPoint and sendTrack lock the same UploadController, so no point is added while an upload
 * reads or removes points.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GpsTracker
{
	/**
	 * Shared tracker. Building it also builds an UploadController, whose constructor starts the
	 * sender thread.
	 */
	public static GpsTracker instance = new GpsTracker();

	public TrackLog track;
	public GpsState state;
	public UploadController uploader;
	public TrackResetter resetter;
	public MapDisplay display;
	public Settings settings;

	/**
	 * Not read anywhere in the shown code.
	 */
	private final int byteLimit = 255;
    /**
     * Upload base address. It is set only by start; until then sendTrack returns false.
     */
    private String host = null;
    
	public GpsTracker()
	{
		// Only constructors run here, so the order has no effect. All fields take their working
		// values only after start.
		uploader = new UploadController();
		resetter = new TrackResetter();
		display = new MapDisplay();
		settings = new Settings();
		track = new TrackLog();
		state = new GpsState();
	}

	/**
	 * Upload and display settings, set by UploadController.resetDefaults and parseSettings. For
	 * the three thresholds, 0 forces an upload, a negative value disables the rule, and a positive
	 * value is a limit.
	 */
	public class Settings
	{
		short mode;
		int timeThreshold;
		int countThreshold;
		int sizeThreshold;
		int speedThreshold;
		int intervalSeconds;
		int intervalIndex;
		short sendType;
		String deviceId;
	}

    /**
     * The log now waiting to be uploaded. header.count tracks the number of elements in points,
     * and carriedPoint is the last point of the previous upload, marked by flags -1.
     */
    public class TrackLog
	{
		LogHeader header;
		Vector points;
		long startTime;
		long endTime;
		long lastFixTime;
		long lastPauseTime;
		boolean recording;
		byte state;
		TrackPoint carriedPoint;
		/**
		 * Non-zero only while a log too large for one upload is being sent. It holds how many
		 * points the current post took from the front of points.
		 */
		int sentCount;
		int uploadMode;
		byte flagA;
		byte flagB;
		boolean sendPending;
		int pointsSaved;
		String uploadUrl;
		int sequence;

		public TrackLog()
		{
			points = new Vector();
		}
	}

    /**
     * One fix as a 32-byte wire record, if ByteUtil writes 4, 2 and 1 bytes for int, short and
     * byte: 16 + 2 + 1 + 13 extra bytes.
     */
    public class TrackPoint
	{
    	int time;
		int latitude;
		int longitude;
		int altitude;
		short flags;
		byte kind;
		byte[] extra;

		public TrackPoint()
		{
			extra = new byte[16 - 3];
		}

		public TrackPoint copy()
		{
			// Deep copy, because extra gets its own array. A flag changed on the copy, as
			// handleResult does, never reaches the point still in the list.
			TrackPoint p = new TrackPoint();
			p.time = this.time;
			p.latitude = this.latitude;
			p.longitude = this.longitude;
			p.altitude = this.altitude;
			p.flags = this.flags;
			p.kind = this.kind;
			System.arraycopy(this.extra, 0, p.extra, 0, this.extra.length);
			return p;
		}

		public byte[] toBytes()
		{
			// Fields are written in declaration order, which sets the record layout.
			try
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				os.write(ByteUtil.intToBytes(this.time));
				os.write(ByteUtil.intToBytes(this.latitude));
				os.write(ByteUtil.intToBytes(this.longitude));
				os.write(ByteUtil.intToBytes(this.altitude));
				os.write(ByteUtil.shortToBytes(this.flags));
				os.write(ByteUtil.byteToBytes(this.kind));
				os.write(ByteUtil.passBytes(this.extra));
				byte[] data = os.toByteArray();
				os.close();
				return data;
			}
			catch (Exception e)
			{
				// On any write failure the caller gets null instead of an exception.
				return null;
			}
		}
	}

    /**
     * The log header sent before the points. With the same byte sizes as TrackPoint it comes to
     * 5*4 + 14 + 2 + 2*4 + 2 + 82 = 128 bytes, the header size sendTrack assumes.
     */
    public class LogHeader
	{
		public int type;
		public int length;
		public int tag;
		public int userId;
		public int extraId;
		public byte[] reserved;
		public byte flag1;
		public byte flag2;
		public int count;
		public int sequence;
		public short checksum;
		public byte[] payload;

		public LogHeader()
		{
			reserved = new byte[30 - 16];
			payload = new byte[176 - 94];
		}

		public LogHeader copy()
		{
			// Deep copy, so sendTrack can change count, sequence and length for one post without
			// touching the live header.
			LogHeader h = new LogHeader();
			h.type = this.type;
			h.length = this.length;
			h.tag = this.tag;
			h.userId = this.userId;
			h.extraId = this.extraId;
			System.arraycopy(this.reserved, 0, h.reserved, 0, this.reserved.length);
			h.flag1 = this.flag1;
			h.flag2 = this.flag2;
			h.count = this.count;
			h.sequence = this.sequence;
			h.checksum = this.checksum;
			System.arraycopy(this.payload, 0, h.payload, 0, this.payload.length);
			return h;
		}

		public byte[] toBytes()
		{
			try
			{
				// Write order is the wire layout, and sendHeader.length depends on it.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				os.write(ByteUtil.intToBytes(this.type));
				os.write(ByteUtil.intToBytes(this.length));
				os.write(ByteUtil.intToBytes(this.tag));
				os.write(ByteUtil.intToBytes(this.userId));
				os.write(ByteUtil.intToBytes(this.extraId));
				os.write(ByteUtil.passBytes(this.reserved));
				os.write(ByteUtil.byteToBytes(this.flag1));
				os.write(ByteUtil.byteToBytes(this.flag2));
				os.write(ByteUtil.intToBytes(this.count));
				os.write(ByteUtil.intToBytes(this.sequence));
				os.write(ByteUtil.shortToBytes(this.checksum));
				os.write(ByteUtil.passBytes(this.payload));
				byte[] data = os.toByteArray();
				os.close();
				return data;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	/**
	 * A start/end pair. resetState uses -1 for unset.
	 */
	private class TimeSpan
	{
		long start;
		long end;

		public TimeSpan(long start, long end)
		{
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Running totals for the result page: times in the same seconds as fixes, distance in metres,
	 * stride in centimetres, and calorie and CO2 factors per kilometre. resetState sets the
	 * defaults.
	 */
	public class GpsState
	{
		long startTime;
		long endTime;
		int distanceMeters;
		int strideCm;
		int calorieFactor;
		int co2Factor;
		boolean paused;
		byte[] buffer;
		TimeSpan[] markers;
		TimeSpan lastMarker;
		TimeSpan[] points;
		int pointCount;
		int index;
		boolean firstRun;

		public GpsState()
		{
			buffer = new byte[3];
			markers = new TimeSpan[3];
			points = new TimeSpan[200];
		}
	}

	public class UploadController
	{
		SendTask sender;
		Thread thread;
		HttpSession client;

		/**
		 * The sender thread starts at once and blocks until the first dispatch.
		 */
		public UploadController()
		{
			this.sender = new SendTask();
			this.thread = new Thread(this.sender);
			this.client = new HttpSession();
			this.thread.start();
		}

		public void abort()
		{
			// Closes the HTTP session so a blocked post can end. sendTrack then catches the
			// IOException and returns false.
			if (this.client != null)
				this.client.closeConnection();
		}

		public void resetDefaults()
		{
			// Defaults: upload once 300 seconds of fixes pile up, with the count and size rules
			// off. Sequence starts at 1.
			GpsTracker.this.settings.mode = 0;
			GpsTracker.this.settings.timeThreshold = 300;
			GpsTracker.this.settings.countThreshold = -1;
			GpsTracker.this.settings.sizeThreshold = -1;
			GpsTracker.this.settings.speedThreshold = -1;
			GpsTracker.this.settings.intervalSeconds = 30;
			GpsTracker.this.settings.sendType = -1;
			GpsTracker.this.settings.intervalIndex = -1;
			GpsTracker.this.settings.deviceId = "0";
			// A fresh point has flags 0, so the first upload after a reset sends no carried point.
			GpsTracker.this.track.carriedPoint = new TrackPoint();
			GpsTracker.this.track.sentCount = 0;
			GpsTracker.this.track.uploadMode = 0;
			GpsTracker.this.track.flagA = 0;
			GpsTracker.this.track.flagB = 0;
			GpsTracker.this.track.sendPending = false;
			GpsTracker.this.track.pointsSaved = 0;
			GpsTracker.this.track.sequence = 1;
		}

		/**
		 * Reads fields 1 to 8 of comma-separated text, as Utils.getField numbers them. An empty
		 * field keeps the current value. A field that does not parse throws, and the catch then
		 * skips every later field, so the earlier ones stay applied.
		 */
		public void parseSettings(String text)
		{
			try
			{
				String value = Utils.getField(text, 0 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.mode = (short)Integer.parseInt(value);

				value = Utils.getField(text, 1 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.timeThreshold = Integer.parseInt(value);

				value = Utils.getField(text, 2 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.countThreshold = Integer.parseInt(value);

				value = Utils.getField(text, 3 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.sizeThreshold = Integer.parseInt(value);

				value = Utils.getField(text, 4 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.speedThreshold = Integer.parseInt(value);

				value = Utils.getField(text, 5 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.intervalSeconds = Integer.parseInt(value);

				value = Utils.getField(text, 6 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.settings.sendType = (short)Integer.parseInt(value);

				// A missing eighth field resets deviceId to "0", but an empty one keeps it.
				value = Utils.getField(text, 7 + 1, ',', true);
				if (value != null)
				{
					if (value.length() > 0)
						GpsTracker.this.settings.deviceId = value;
				}
				else
					GpsTracker.this.settings.deviceId = "0";
			}
			catch (Exception e) {}
		}

		/**
		 * Any text that is not an integer, null included, sets -1.
		 */
		void parseInterval(String text)
		{
			try
			{
				GpsTracker.this.settings.intervalIndex = Integer.parseInt(text);
			}
			catch (Exception e)
			{
				GpsTracker.this.settings.intervalIndex = -1;
			}
		}

		/**
		 * Returns true when any one of the time, count or size rules holds. For example, with
		 * sizeThreshold 1000 and 28 points, 32*28 + 128 = 1024 >= 1000 gives true.
		 */
		public boolean shouldUpload()
		{
			boolean result = false;

			// An empty or missing log is never uploaded, whatever the thresholds say.
			if (GpsTracker.this.track.header == null || GpsTracker.this.track.header.count == 0)
				return false;

			if (GpsTracker.this.settings.timeThreshold == 0)
				result = true;
			else if (GpsTracker.this.settings.timeThreshold > 0 && GpsTracker.this.track.header != null)
			{
				if (GpsTracker.this.track.header.count > 1)
				{
					TrackPoint first = (TrackPoint)GpsTracker.this.track.points.elementAt(0);
					TrackPoint last = (TrackPoint)GpsTracker.this.track.points.elementAt(GpsTracker.this.track.header.count - 1);
					// Compares the fix times of the first and last points. With the default 300,
					// fixes at 100 and 400 trigger.
					if (last.time - first.time >= GpsTracker.this.settings.timeThreshold)
						result = true;
				}
			}

			if (GpsTracker.this.settings.countThreshold == 0)
				result = true;
			else if (GpsTracker.this.settings.countThreshold > 0 && GpsTracker.this.track.pointsSaved >= GpsTracker.this.settings.countThreshold)
				result = true;

			if (GpsTracker.this.settings.sizeThreshold == 0)
				result = true;
			else if (GpsTracker.this.settings.sizeThreshold > 0 && 32 * GpsTracker.this.track.header.count + 128 >= GpsTracker.this.settings.sizeThreshold)
				result = true;

			return result;
		}

		/**
		 * Posts the header and up to maxPoints points in one request and returns true only on HTTP
		 * 200. When the log is larger, handleResult calls this again for the remainder, on the
		 * same lock.
		 */
		public synchronized boolean sendTrack(HostCallbacks app, Callback cb, DisplayPane pane, int mode, boolean asHtml)
		{
			if (GpsTracker.this.host == null || GpsTracker.this.track.header == null || GpsTracker.this.track.header.count == 0)
				return false;

			if (asHtml)
				return false;

			// The device id goes into the "GpsData" parameter. Each post rebuilds the URL from
			// host.
			GpsTracker.this.track.uploadUrl = Utils.appendParam(GpsTracker.this.host, "GpsData", "1,1," + GpsTracker.this.settings.deviceId, false);

			LogHeader sendHeader = GpsTracker.this.track.header.copy();
			// One upload holds at most 64000 bytes: a 128-byte header plus 32 bytes per point
			int maxData = 64000 - 128;
			int stride = 32;
			// 63872 / 32 = 1996 points fit in one post.
			int maxPoints = maxData / stride;
			int pointsToSend = GpsTracker.this.track.header.count;
			GpsTracker.this.track.sentCount = 0;
			// handleResult reads this upload's mode from uploadMode
			GpsTracker.this.track.uploadMode = mode;

			// Too many points: this post takes the first 1996, and sentCount tells handleResult
			// how many to drop.
			if (pointsToSend > maxPoints)
			{
				pointsToSend = maxPoints;
				sendHeader.count = pointsToSend;
				GpsTracker.this.track.sentCount = pointsToSend;
			}

			sendHeader.sequence = GpsTracker.this.track.sequence;

			// A carried point from the previous upload goes first and is counted in the header, so
			// 10 points become a count of 11.
			if (pointsToSend < maxPoints && GpsTracker.this.track.carriedPoint.flags == -1)
			{
				pointsToSend++;
				sendHeader.count = pointsToSend;
			}

			// For example, 11 points give 128 + 352 = 480 bytes.
			sendHeader.length = 128 + 32 * pointsToSend;

			boolean sent = false;
			try
			{
				 ByteArrayOutputStream os = new ByteArrayOutputStream();
				 os.write(sendHeader.toBytes());

				 TrackPoint pt = null;
				 if (GpsTracker.this.track.carriedPoint.flags == -1)
				 {
					 pt = GpsTracker.this.track.carriedPoint;
					 os.write(pt.toBytes());
					 // The carried point is already written, so the loop sends one fewer. It still
					 // sends list entries from index 0.
					 pointsToSend--;
				 }

				 for (int i = 0; i < pointsToSend; i++)
				 {
					 pt = (TrackPoint)GpsTracker.this.track.points.elementAt(i);
					 os.write(pt.toBytes());
				 }

				 client.post(GpsTracker.this.track.uploadUrl, os.toByteArray());
				 os.close();

				 // Any response other than 200 counts as a failure; an IOException skips
				 // handleResult entirely, so no state is reset and only sendPending and
				 // uploadMode are updated below.
				 boolean failed = true;
				 // Only 200 counts as success; every other code goes to handleResult as a failure.
				 if (client.getResponseCode() == 200)
				 {
					 sent = true;
					 failed = false;
				 }

				 handleResult(app, cb, pane, failed, asHtml, GpsTracker.this.host);
			}
			catch (IOException e)
			{
			}

			// This runs after handleResult, which clears uploadMode once the log is sent or the
			// upload failed.
			GpsTracker.this.track.sendPending = false;
			return sent;
		}

		/**
		 * Returns at once. The sender thread runs the upload later, and the listener gets the
		 * result.
		 */
		public void dispatch(HostCallbacks app, Callback cb, VisibilityListener listener, DisplayPane pane, int mode, boolean asHtml)
		{
			sender.submit(app, cb, listener, pane, mode, asHtml);
		}

		/**
		 * Gets the mode from track.uploadMode. name is not read.
		 */
		private void handleResult(HostCallbacks app, Callback cb, DisplayPane pane, boolean failed, boolean asHtml, String name)
		{
			int mode = GpsTracker.this.track.uploadMode;
			if (failed)
			{
				// A failed upload keeps every point and the header count, so a later send retries
				// the whole log.
				GpsTracker.this.track.uploadMode = 0;
				GpsTracker.this.track.sentCount = 0;
				GpsTracker.this.state.paused = false;

				// A non-zero mode asks the host to confirm through the callback. Mode 0 only
				// repaints.
				if (mode != 0)
					app.askConfirmation("GPSログ保存再確認", cb);
				else
				{
					GpsTracker.this.track.sendPending = false;
					pane.requestRepaint();
				}
			}
			else
			{
				// Only part of the log fit into this upload: drop the sent points and send the rest
				if (GpsTracker.this.track.sentCount > 0)
				{
					// Keeps a copy of the last sent point, flagged -1, so the next post starts
					// with it. The sequence rises once per accepted post.
					TrackPoint last = (TrackPoint)GpsTracker.this.track.points.elementAt(GpsTracker.this.track.sentCount - 1);
					GpsTracker.this.track.carriedPoint = last.copy();
					GpsTracker.this.track.carriedPoint.flags = -1;
					GpsTracker.this.track.sequence++;
					int remaining = GpsTracker.this.track.header.count - GpsTracker.this.track.sentCount;
					int offset = 32 * remaining;

					for (int i = 0; i < GpsTracker.this.track.sentCount; i++)
						GpsTracker.this.track.points.removeElementAt(0);

					GpsTracker.this.track.header.count = remaining;
					GpsTracker.this.track.sentCount = 0;
					// Recursive send of what is left, with the same mode. For example, 2500 points
					// go up as 1996 now and 504 plus the carried point next.
					sendTrack(app, cb, pane, mode, asHtml);
				}
				else
				{
					GpsTracker.this.track.uploadMode = 0;
					// The whole log is uploaded: the count rule starts over and the list empties,
					// but the last point stays as the carried point.
					GpsTracker.this.track.pointsSaved = 0;
					GpsTracker.this.track.sentCount = 0;
					TrackPoint last = (TrackPoint)GpsTracker.this.track.points.elementAt(GpsTracker.this.track.header.count - 1);
					GpsTracker.this.track.carriedPoint = last.copy();
					GpsTracker.this.track.carriedPoint.flags = -1;
					GpsTracker.this.track.sequence++;
					GpsTracker.this.track.header.count = 0;
					GpsTracker.this.track.points.removeAllElements();
					// Mode 1 closes the map through the host; other modes repaint.
					if (mode == 1)
						app.openUrl("device:mapclose");
					else
						pane.requestRepaint();
				}
			}
		}

		/**
		 * Runs uploads one at a time on the thread started by UploadController. Its fields hold
		 * only the latest submit.
		 */
		private class SendTask implements Runnable
		{
			private HostCallbacks app;
			private Callback callback;
			private VisibilityListener resultHandler;
			private DisplayPane pane;
			private int mode;
			private boolean asHtml;
			private boolean submitted;

			/**
			 * A second call before run picks up the first replaces all six fields, so only the
			 * later request is sent.
			 */
			public synchronized void submit(HostCallbacks app, Callback callback, VisibilityListener resultHandler, DisplayPane pane, int mode, boolean asHtml)
			{
				this.app = app;
				this.callback = callback;
				this.resultHandler = resultHandler;
				this.pane = pane;
				this.mode = mode;
				this.asHtml = asHtml;
				this.submitted = true;
				notify();
			}

			/**
			 * Waits until a submit is pending, so one that arrives before the wait or while an
			 * upload is running is sent next; the upload runs on a copy of its fields.
			 */
			public void run()
			{
				try
				{
					while (true)
					{
						HostCallbacks app;
						Callback callback;
						VisibilityListener resultHandler;
						DisplayPane pane;
						int mode;
						boolean asHtml;
						synchronized (this)
						{
							while (!this.submitted)
								this.wait();
							this.submitted = false;
							app = this.app;
							callback = this.callback;
							resultHandler = this.resultHandler;
							pane = this.pane;
							mode = this.mode;
							asHtml = this.asHtml;
						}

		                try
						{
							// Any exception from sendTrack still reports false to the listener, so
							// the loop keeps running.
							boolean ok = UploadController.this.sendTrack(app, callback, pane, mode, asHtml);
		                	if (resultHandler != null)
		                		resultHandler.uploadDone(ok);
						}
						catch (Exception ex)
						{
							if (resultHandler != null)
			                	resultHandler.uploadDone(false);
						}
					}
				}
				catch (Exception outer) {}
			}
		}
	}

	/**
	 * Clears the log and its timing fields.
	 */
	public class TrackResetter
	{
		public void resetTrackState()
		{
			GpsTracker.this.track.startTime = 0L;
			GpsTracker.this.track.endTime = 0L;
			// -1 marks no fix and no pause yet.
			GpsTracker.this.track.lastFixTime = -1L;
			GpsTracker.this.track.lastPauseTime = -1L;
			GpsTracker.this.track.recording = false;
			GpsTracker.this.track.state = -1;
		}

		/**
		 * Drops the header and points, then restores upload defaults. After this, sendTrack and
		 * shouldUpload return false until start builds a new header.
		 */
		public void clearAll()
		{
			GpsTracker.this.track.header = null;
			GpsTracker.this.track.points.removeAllElements();
			resetTrackState();
			GpsTracker.this.uploader.resetDefaults();
			System.gc();
		}
	}

	public class MapDisplay
	{
		/**
		 * Result page addresses: the first takes the encoded totals, and the second is opened when
		 * mode is 0.
		 */
		private String onUrl = "file://m_nlg_on.htm";
		private String offUrl = "file://m_nlg_of.htm";
		private String[][] labels = { { "&#xE659;", "&#xE6BA;", "&#xE708;", "&#xE698;", "&#xE733;", "&#xE65E;" },
									  { "移動距離 : ", "移動時間 : ", "平均速度 : ", "推定歩数 : ", "消費ｶﾛﾘｰ : ", "CO2排出量 : " } };
		private String stepUnit = "歩";
		private String closeMapText = "地図を閉じる";
		private String mapCloseHtml = "<center><a href=\"device:mapclose\">" + closeMapText + "</a></center><br><br>";

		/**
		 * Returns one line of the result page for kind 1 to 6, or null when the send type hides
		 * it. Decimals are truncated, not rounded.
		 */
		private String formatValue(int kind)
		{
			int mainValue = -1;
			int fraction = -1;
			boolean hasFraction = false;
			String text = null;
			float rate = 0.0f;
			int totalSeconds;

			switch (kind)
			{
			case 1:
			{
				int dist;
				// Under 1000 m shows whole metres; otherwise km with one decimal. For example, 850
				// gives "850 m" and 2345 gives 2, 345, 3, shown as "2.3 km".
				if (GpsTracker.this.state.distanceMeters < 1000)
					dist = GpsTracker.this.state.distanceMeters;
				else
				{
					mainValue = GpsTracker.this.state.distanceMeters / 1000;
					fraction = GpsTracker.this.state.distanceMeters - mainValue * 1000;
					dist = fraction / 100;
					hasFraction = true;
				}

				StringBuffer moveBuf = new StringBuffer();
				if (hasFraction == true)
				{
					moveBuf.append(mainValue);
					moveBuf.append(".");
				}

				moveBuf.append(dist);
				moveBuf.append(" ");

				if (hasFraction == true)
					moveBuf.append("km");
				else
					moveBuf.append("m");

				text = moveBuf.toString();
				break;
			}

			case 2:
			{
				// For example, 3725 seconds gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours
				// above 99 keep all their digits.
				totalSeconds = (int)(GpsTracker.this.state.endTime - GpsTracker.this.state.startTime);
				int hours = totalSeconds / 3600;
				mainValue = totalSeconds % 3600 / 60;
				fraction = totalSeconds % 3600 % 60;
				StringBuffer timeBuf = new StringBuffer();
				if (hours < 10)
					timeBuf.append(0);
				timeBuf.append(hours);
				timeBuf.append(":");
				if (mainValue < 10)
					timeBuf.append(0);
				timeBuf.append(mainValue);
				timeBuf.append(":");
				if (fraction < 10)
					timeBuf.append(0);
				timeBuf.append(fraction);
				text = timeBuf.toString();
				break;
			}

			case 3:
			{
				totalSeconds = (int)(GpsTracker.this.state.endTime - GpsTracker.this.state.startTime);
				float avgKph = 0.0f;
				if (totalSeconds != 0)
				{
					float meters = GpsTracker.this.state.distanceMeters;
					float secs = totalSeconds;
					// m/s times 3.6 gives km/h. For example, 1000 m in 600 s gives 6.0, and the
					// string is cut to one decimal, "6.0 km/h".
					avgKph = (float)(meters / secs * 3.6);
				}

				String avgStr = Float.toString(avgKph);
				mainValue = avgStr.indexOf(".");
				if (mainValue != -1)
					avgStr = avgStr.substring(0, mainValue + 2);
				else
					avgStr = avgStr.concat(".0");

				text = avgStr.concat(" km/h");
				break;
			}

			case 4:
			{
				// Steps and calories are shown only for send types 0 and 2, and CO2 only for 1 and
				// 3; otherwise formatValue returns null and showResult leaves out that line.
				if (GpsTracker.this.settings.sendType != 0 && GpsTracker.this.settings.sendType != 2)
					break;

				// For example, stride 60 is 0.6 m, and 1200 m gives "2000" steps.
				float strideMeters = GpsTracker.this.state.strideCm / 100.0f;
				float stepCount = GpsTracker.this.state.distanceMeters / strideMeters;
				String stepStr = Float.toString(stepCount);

				mainValue = stepStr.indexOf(".");
				if (mainValue != -1)
					stepStr = stepStr.substring(0, mainValue);

				text = stepStr.concat("  " + stepUnit);
				break;
			}

			case 5:
			{
				if (GpsTracker.this.settings.sendType != 0 && GpsTracker.this.settings.sendType != 2)
					break;

				float kcalPerKm = GpsTracker.this.state.calorieFactor;
				// The per-km factor divided by 1000 gives a per-metre rate. For example, 48 over
				// 2000 m gives "96 kcal".
				rate = kcalPerKm / 1000.0f;
				String calorieStr = Float.toString(GpsTracker.this.state.distanceMeters * rate);

				mainValue = calorieStr.indexOf(".");
				if (mainValue != -1)
					calorieStr = calorieStr.substring(0, mainValue);

				text = calorieStr.concat(" kcal");
				break;
			}

			case 6:
			{
				if (GpsTracker.this.settings.sendType != 1 && GpsTracker.this.settings.sendType != 3)
					break;

				float co2PerKm = GpsTracker.this.state.co2Factor;
				// Same per-metre scaling as calories. The result is cut to whole grams.
				rate = co2PerKm / 1000.0f;
				String co2Str = Float.toString(GpsTracker.this.state.distanceMeters * rate);

				mainValue = co2Str.indexOf(".");
				if (mainValue != -1)
					co2Str = co2Str.substring(0, mainValue);

				text = co2Str.concat(" g");
				break;
			}
			}

			return text;
		}

		/**
		 * Opens the result page only in mode 1 and only then returns true. Mode 0 opens the other
		 * page but returns false, and any other mode opens nothing.
		 */
		public boolean showResult(MapScreen screen, int mapMode)
		{
			boolean opened = false;
			String[] values = new String[6];
			String encoded = null;

			if (screen != null)
			{
				if (GpsTracker.this.settings.mode == 1)
				{
					String url = onUrl.concat("?result=");
					StringBuffer entry = null;

					for (int i = 0; i < 6; i++)
					{
						values[i] = formatValue(i + 1);
						if (values[i] != null)
						{
							entry = new StringBuffer();
							entry.append(labels[0][i]);
							entry.append(labels[1][i]);
							entry.append(values[i]);
							entry.append("<br>");
							// Each line is URL-encoded twice, and hidden lines are left out of the
							// result value.
							encoded = AppCommon.urlEncode(AppCommon.urlEncode(entry.toString()));
							entry = null;
							url = url.concat(encoded);
							encoded = null;
						}
					}

					// Map mode 1 adds a link that closes the map.
					if (mapMode == 1)
					{
						encoded = AppCommon.urlEncode(AppCommon.urlEncode(mapCloseHtml));
						url = url.concat(new StringBuffer().append("&mapclose=").append(encoded).toString());
					}

					screen.openUrl(url);
					opened = true;
				}
				else if (GpsTracker.this.settings.mode == 0)
					screen.openUrl(offUrl);
			}

			return opened;
		}

		public void resetState()
		{
			GpsTracker.this.state.startTime = 0L;
			GpsTracker.this.state.endTime = 0L;
			GpsTracker.this.state.distanceMeters = 0;
			// Default factors, which the display parseSettings may override. firstRun makes the
			// next addPoint set the start time and add no distance.
			GpsTracker.this.state.strideCm = 60;
			GpsTracker.this.state.calorieFactor = 48;
			GpsTracker.this.state.co2Factor = 173;
			GpsTracker.this.state.paused = false;
			GpsTracker.this.state.pointCount = 0;
			GpsTracker.this.state.index = 0;
			GpsTracker.this.state.firstRun = true;

			for (int i = 0; i < 3; i++)
				GpsTracker.this.state.markers[i] = new TimeSpan(-1L, -1L);

			GpsTracker.this.state.lastMarker = new TimeSpan(-1L, -1L);
		}

		/**
		 * Reads stride, calorie and CO2 factors from fields 1 to 3 in base 10. Empty fields keep
		 * the defaults, and a parse error stops at that field.
		 */
		public void parseSettings(String text)
		{
			try
			{
				String value = null;
				value = Utils.getField(text, 0 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.state.strideCm = Integer.parseInt(value, 10);

				value = Utils.getField(text, 1 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.state.calorieFactor = Integer.parseInt(value, 10);

				value = Utils.getField(text, 2 + 1, ',', true);
				if (value != null && value.length() > 0)
					GpsTracker.this.state.co2Factor = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * A new log that records from now on: it is uploaded to host (NTJ-GpsLog-Server) by the rules
	 * of settings (NTJ-GpsLog, as UploadController.parseSettings reads it).
	 */
	public void start(String host, String settings)
	{
		// clearAll must come before parseSettings, since resetDefaults would overwrite the parsed
		// values. The header comes last because clearAll sets it to null.
		resetter.clearAll();
		display.resetState();
		uploader.parseSettings(settings);
		this.host = host;
		track.header = new LogHeader();
		track.recording = true;
	}

	/**
	 * Adds a fix (seconds; milliseconds of arc; metres) to the log and to the totals of the result
	 * page: the time since the first fix and the distance (Utils.distanceApprox) from the fix
	 * before, which after an upload is the carried point.
	 */
	public void addPoint(int time, int latitude, int longitude, int altitude)
	{
		// Locks the UploadController that sendTrack locks, so no point is added while an upload
		// trims the list.
		synchronized (uploader)
		{
			TrackPoint p = new TrackPoint();
			p.time = time;
			p.latitude = latitude;
			p.longitude = longitude;
			p.altitude = altitude;
			// Needs start first, since the header must exist for the count below. After start,
			// carriedPoint is never null, so last always exists.
			TrackPoint last = track.points.isEmpty() ? track.carriedPoint : (TrackPoint)track.points.lastElement();
			if (state.firstRun)
			{
				state.startTime = time;
				state.firstRun = false;
			}
			else
				state.distanceMeters += Utils.distanceApprox(last.longitude, last.latitude, longitude, latitude);
			state.endTime = time;
			track.points.addElement(p);
			// Both counters move with the list: header.count matches the list size, and
			// pointsSaved feeds the count rule.
			track.header.count++;
			track.pointsSaved++;
		}
	}

	/**
	 * Read access to host, which has no other getter.
	 */
	static String getHost(GpsTracker tracker)
	{
	    return tracker.host;
	}
}
