/*
 * Measures upload throughput by streaming random 1 KB blocks into the request until the duration
 * given by SpeedProgressListener has passed. About every 100 ms it reports speed in bits per
 * second and elapsed milliseconds to that listener.
 */
package lt.telnolor.telcoqsdk;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.Random;

import lt.telnolor.telcoqsdk.signal.SilentLogger;

import okio.BufferedSink;

/**
 * Request body streaming random data to measure upload speed.
 */
final class SpeedUploadBody extends RequestBody {
  private final String mediaType;
  private final SpeedProgressListener progress;

  public SpeedUploadBody(String mediaType, SpeedProgressListener progress) {
    this.mediaType = mediaType;
    this.progress = progress;
  }

  @Override
  public long contentLength() {
    // The advertised length is larger than any test actually sends.
    return Integer.MAX_VALUE; // upload is stopped by the time limit
  }

  @Override
  public MediaType contentType() {
    return MediaType.parse(mediaType);
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    long bytes = 0;
    try {
      int measurementMills = progress.getDurationSeconds() * 1000;
      byte[] buff = new byte[1 << 10]; // 1kb
      Random random = new Random();
      random.nextBytes(buff);
      final long testStart = System.currentTimeMillis();
      long shunkStart = testStart;
      long nowTime = 0;
      long allTime = 0;
      boolean finish = false;
      int shunkBytes = 0;
      while (!finish) {
        sink.write(buff, 0, buff.length);
        sink.flush();
        random.nextBytes(buff);
        long currentTime = System.currentTimeMillis();
        allTime += currentTime - shunkStart;
        shunkBytes += buff.length;
        // A window closes once at least 100 ms of write time has built up. For example, 12288
        // bytes over 120 ms gives 12288 * 8 / 0.12 = 819200 bits per second. Bytes in a final
        // window shorter than 100 ms are not added to the logged total.
        if (allTime >= 100 && shunkBytes > 0) {
          double time = allTime / 1000.0;
          double speedf = (shunkBytes * 8.0) / time;
          SilentLogger.verbose("writeTo", String.format("time: %f, uploaded bytes: %d, speed: %f", time, shunkBytes, speedf));
          progress.onSpeed(Math.round(speedf));
          // At this point nowTime still holds the elapsed time computed in the previous iteration.
          progress.onElapsed(nowTime);
          bytes += shunkBytes;
          allTime = 0;
          shunkBytes = 0;
        }
        nowTime = currentTime - testStart;
        // With a duration of zero or less, finish stays false and the loop ends only when a write
        // throws.
        finish = measurementMills > 0 ? nowTime - measurementMills > 0 : false;
        shunkStart = currentTime;
      }
      SilentLogger.verbose("SpeedTest", "Total Uploaded:" + bytes);
    } finally {
      // Closing in finally ends the body even when a write fails partway.
      sink.close();
    }
  }
}
