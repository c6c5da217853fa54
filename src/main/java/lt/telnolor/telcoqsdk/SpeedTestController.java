/*
 * Runs a chained test as AsyncTasks. A download task measures throughput from testUrl, and its
 * completion starts an upload task posting to uploadUrl. The upload's completion starts a ping
 * task against testUrl's host, which hands the filled ScanEntity to the listener. The running
 * flag, currentTask and scanResult are shared by all stages: running is checked between stages so
 * an error or cancellation stops the chain, and currentTask lets cancelTest reach whichever stage
 * is active. setTestUrl, setUploadUrl and setListener are expected before startSpeedTest, since
 * the tasks read those fields directly.
 */
package lt.telnolor.telcoqsdk;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.SilentLogger;

public final class SpeedTestController {

    /**
     * Replaced by a fresh entity at each download start and by setDownloadSpeed, so values from a
     * previous run do not carry into the next one.
     */
    private ScanEntity scanResult = new ScanEntity();
    /**
     * Set true by the start methods and false by handleError, the ping result handler and the
     * onCancelled callbacks; the download and upload completions read it to decide whether to
     * start the next stage.
     */
    private boolean running  = false;

    private String testUrl;
    private String uploadUrl;

    private OkHttpClient httpClient;
    private SpeedTestListener listener;
    /**
     * Holds the active stage so cancelTest can cancel it; set to null when a run ends, fails or is
     * cancelled.
     */
    private AsyncTask currentTask;


    private class DownloadTask extends AsyncTask<Void, Long, Void> {

        private long totalKilobytes;
        private int sampleCount;
        private  int elapsedSeconds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            totalKilobytes = 0;
            sampleCount = 0;
            elapsedSeconds = 0;

            scanResult = new ScanEntity();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (values[0] != null) {
                // The meter reports bits per second, so this gives units of 1024 bits per second;
                // for example, 1,000,000 becomes 976 after truncation.
                int kilobytesPerSec = (int) (values[0] / 1024);
                totalKilobytes += kilobytesPerSec;
                sampleCount++;
            }

        }

        protected void onPostExecute(Void result) {
            SilentLogger.verbose("Http SpeedTest", "onPostExecute Download");
            super.onPostExecute(result);

            // Averages the per-sample figures, so samples of 900 and 1000 give 950. With no
            // samples, 0 / 0.0 is NaN and Math.round(NaN) is 0, so the download speed becomes 0.
            int average = (int) Math.round(totalKilobytes / (double) sampleCount);

            scanResult.setDownloadSpeed(average);

            // Continue with the upload only while the test is running
            if (! running) {
                // After handleError has cleared running, the task still completes normally, so
                // this return keeps a failed download from starting the upload.
                return;
            }


            // currentTask is replaced so cancelTest now targets the upload.
            currentTask = new UploadTask().execute();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Cancellation runs this instead of onPostExecute, so no upload stage is started.
            super.onCancelled(aVoid);

            listener.onTestAborted();
            running = false;
            currentTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) {


            Response response = null;
            Call call = httpClient.newCall(new Request.Builder().url(testUrl).get().build());
            try {

                response = call.execute();
                // A non-200 status reads nothing and gives no samples, so the download average is
                // 0 and the chain still moves on to the upload.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    DownloadMeter meter = new DownloadMeter(response, new SpeedProgressListener() {
                        @Override
                        public int getDurationSeconds() {
                            return 8;
                        }

                        @Override
                        public void onSpeed(long speedPerSecond) {
                            publishProgress(new Long(speedPerSecond));
                        }

                        @Override
                        public void onElapsed(long elapsedMilliseconds) {
                            // The cast applies before the division, so 8123 ms becomes 8 seconds.
                            elapsedSeconds = (int) elapsedMilliseconds / 1000;
                        }
                    });

                    meter.streamAndMeasure();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // handleError runs here on the background thread, so the listener's error or abort
                // callback is called off the main thread.
                handleError(e);
            } finally {
                // The body is closed here even after the meter has closed its stream or an error
                // has occurred.
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    public interface SpeedTestListener {
        void onTestComplete(ScanEntity scanEntity);
        void onTestError(ScanEntity scanEntity);
        void onTestAborted();
    }

    public SpeedTestController(final Context context) {

        httpClient = new OkHttpClient();
    }

    public SpeedTestController setListener(SpeedTestListener listener) {
        this.listener = listener;
        return this;
    }

    public void startSpeedTest() {
        SilentLogger.verbose("SpeedTestController", "startSpeedTest");
        running = true;
        currentTask = new DownloadTask().execute();
    }

    public void setDownloadSpeed(double speedKBSec) {
        scanResult = new ScanEntity();
        scanResult.setDownloadSpeed((int)speedKBSec);
    }


    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void startPingTest() {
        running = true;
        // The host and the ping command come from system properties, with built-in defaults when
        // those are unset.
        currentTask = new PingTask().execute(System.getProperty("telcoq.ping.host", "8.8.8.8"));
    }


    /**
     * Ping test task
     *
     */
    private class PingTask extends AsyncTask<String, Void, Float> {

        @Override
        protected void onCancelled() {
            super.onCancelled();

            listener.onTestAborted();
            running = false;
            currentTask = null;
        }

        // used to send a single ping
        protected Float runPing(String... params) {
            // A missing host, for example when the upload stage could not parse testUrl, returns
            // null, which handlePingResult treats as no ping value.
            if (params == null || params.length <= 0 || params[0] == null) {
                return null;
            }

            String ip = params[0];
            Runtime runtime = Runtime.getRuntime();

            try {

                // The command string, " -c 3 " and the host are joined with spaces, so three echo
                // requests are sent.
                Process  mIpAddrProcess = runtime.exec(System.getProperty("telcoq.ping.cmd", "/system/bin/ping") + " -c 3 " + ip);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        mIpAddrProcess.getInputStream()));

                List <String> list = new ArrayList<String>();
                String lines;
                while ( (lines = bufferedReader.readLine()) != null) {
                    list.add(lines);
                }

                String averageLatency = null;
                if (list.size() > 0) {

                    // Only the last output line is parsed; splitting on "=" and then "/" and
                    // taking index 1 each time selects the second slash-separated number.
                    String rawLatency = list.get(list.size() - 1);

                    if (rawLatency != null) {
                        SilentLogger.verbose("rtt", rawLatency);
                        //rtt min/avg/max/mdev = 16.012/16.012/16.012/0.000 ms
                        averageLatency = rawLatency.split("=")[1].split("/")[1];
                        SilentLogger.verbose("rtt average", averageLatency);

                        return Float.valueOf(averageLatency);
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                // A last line without "=" or "/" lands here, and the result is null.
                e.printStackTrace();
            }

            return null;
        }

        protected void  handlePingResult(Float aFloat)
        {
            // A null result leaves any earlier ping value on the entity in place, but completion
            // is still reported.
            if (aFloat != null) {
                scanResult.setPing(String.valueOf(aFloat));
            }

            if (listener != null) {
                // Completion is reported whether or not a ping value was obtained.
                listener.onTestComplete(scanResult);
            }

            running = false;
            currentTask = null;
        }

        protected Float doInBackground(String... params) {
            return runPing(params);
        }

        protected void onPostExecute(Float result) {
            handlePingResult(result);
        }
    }

    /**
     * Upload test
     *
     */
    private class UploadTask extends AsyncTask<Void, Long, Void> {
        private long totalKilobytes = 0;
        private  int sampleCount = 0;
        private int elapsedSeconds = 0;

        @Override
        protected void onCancelled() {
            super.onCancelled();

            listener.onTestAborted();
            running = false;
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Void result) {

            SilentLogger.verbose("Http SpeedTest", "onPostExecute Upload");

            super.onPostExecute(result);

            // Uses the same averaging as the download stage: zero samples give 0.
            scanResult.setUploadSpeed((int) Math.round(totalKilobytes / (double) sampleCount));

            URL urlObject = null;
            try {
                // The ping host comes from testUrl, not uploadUrl; a malformed or null URL leaves
                // host null, so the ping stage produces no value.
                urlObject = new URL(testUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            String host = null;
            if (urlObject != null) {
                host = urlObject.getHost();
            }

            if (running) {
                currentTask = new PingTask().execute(host);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            if (values[0] != null) {
                int kilobytesPerSec = (int) (values[0] / 1024);
                totalKilobytes += kilobytesPerSec;
                sampleCount++;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                // The body gets a content type and a listener that caps measurement at 8 seconds
                // and forwards speeds as progress, matching the download stage.
                SpeedUploadBody speedUploadBody = new SpeedUploadBody("application/x-www-form-urlencoded", new SpeedProgressListener() {

                @Override
                public int getDurationSeconds() {
                    return 8;
                }

                @Override
                public void onSpeed(long speedPerSecond) {
                    publishProgress(new Long(speedPerSecond));
                }

                @Override
                public void onElapsed(long elapsedMilliseconds) {
                    elapsedSeconds = (int) elapsedMilliseconds / 1000;
                }
            });

                Request postByteStream = new Request.Builder().url(uploadUrl).post(speedUploadBody).build();
                httpClient.newCall(postByteStream).execute();

            } catch (IOException e) {
                e.printStackTrace();

                // a ProtocolException is not reported as an error
                if (!(e instanceof ProtocolException)) {
                    // A ProtocolException skips this call and leaves running true, so
                    // onPostExecute still moves on to the ping stage.
                    handleError(e);
                }
            }

            return null;
        }
    }

    private void handleError(IOException e) {
        running = false;
        currentTask = null;

        // Timeouts, unknown hosts, TLS failures and other socket errors report onTestError with
        // the partial scanResult; any other IOException reports an abort.
        if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SSLException) {
            listener.onTestError(scanResult);
        } else if (e instanceof SocketException) {
            listener.onTestError(scanResult);
        } else {
            listener.onTestAborted();
        }
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public boolean isTestRunning() {
        SilentLogger.verbose("SpeedTestController", "isTestRunning()=" + running);
        return running;
    }

    public void cancelTest() {
        if (currentTask != null) {
            // cancel(true) may interrupt the background thread, and the task's onCancelled then
            // reports an abort and resets running and currentTask.
            currentTask.cancel(true);
        }
    }
}
