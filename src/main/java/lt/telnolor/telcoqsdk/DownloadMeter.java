/*
 * Reads a response body in 1024-byte chunks and reports throughput to a SpeedProgressListener
 * about every 100 ms. It stops when the listener's duration has passed or the stream ends. Bytes
 * and time build up in an interval that is reset after each report, so each reported speed covers
 * only the bytes since the previous report. The caller must check for status 200 first, and this
 * method closes the byte stream itself.
 */
package lt.telnolor.telcoqsdk;

import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lt.telnolor.telcoqsdk.signal.SilentLogger;

final class DownloadMeter {

    private final SpeedProgressListener listener;

    private final Response response;

    public DownloadMeter(Response response, SpeedProgressListener speedProgressListener) {
        this.response = response;
        this.listener = speedProgressListener;
    }

    /**
     * Before call this, check if the status Code is 200
     * @throws IOException
     */
    public void streamAndMeasure() throws IOException {

        InputStream inputStream = response.body().byteStream();

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        byte[] buffer = new byte[1024];

        int count = 0;
        long startTime = System.currentTimeMillis();

        // The listener's duration is in seconds, so a duration of 8 becomes an 8000 ms limit.
        int durationInMilliseconds = listener.getDurationSeconds() * 1000;
        long intervalMillis = 0;
        int intervalBytes = 0;
        long totalReadBytesSafe = 0;
        long lastTime = startTime;

        // A read returning 0 or -1 ends the loop as well as end of stream.
        while ((count = inputStream.read(buffer)) > 0)
        {

            intervalBytes += count;
            long currentTime = System.currentTimeMillis();
            intervalMillis += currentTime - lastTime;
            long elapsedMillis = currentTime - startTime;



            // report the speed of the bytes read since the last report
            if (intervalMillis >= 100 && intervalBytes > 0)
            {
                double restTime = intervalMillis / 1000.0;

                double transferSpeed = intervalBytes * 8.0 / restTime;

                SilentLogger.verbose("HttpDownloadFileBuilder", String.format("time: %f, downloaded bytes: %d, speed: %f", restTime, intervalBytes, transferSpeed));

                listener.onSpeed(Math.round(transferSpeed));
                listener.onElapsed(elapsedMillis);


                // Only reported intervals are added, so bytes from a final interval shorter than
                // 100 ms are missing from the logged total.
                totalReadBytesSafe += intervalBytes;

                intervalBytes = 0;
                intervalMillis = 0;
            }


            // The test is strictly greater than, so the loop stops on the first chunk read after
            // the deadline and can run over by the time of one read.
            if (elapsedMillis - durationInMilliseconds > 0) {
                SilentLogger.verbose("HttpDownloadFileBuilder", "return");
                break;
            }

            // lastTime moves after every chunk, so intervalMillis is the sum of gaps between
            // successive reads.
            lastTime = currentTime;
        }

        SilentLogger.verbose("SpeedTest", "Total Downloaded:" + totalReadBytesSafe);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
