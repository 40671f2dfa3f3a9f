/*
 * Runs one speech-recognition session at a time over a native AIEngine. The constructor queues
 * engine initialization on a WorkerThread, and start, stop, cancel and release are queued on the
 * same executor, each returning early until init has succeeded. start sends the JSON params to
 * engine.start, maps the returned record id to the params type, and can open an AIAudioRecorder
 * whose buffers RecordListener feeds to the engine. The engine calls back through run(), which
 * routes each message by its record type to VAD handling, error detection, wakeup logic or plain
 * results. SpeechHandler posts every client callback to a Looper and owns the audio file writer,
 * while started, stopped and recordTypes are the state shared across these threads.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineApi;
import com.quavador.EngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.AudioFileWriter;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.common.WorkerThread;
import com.quavador.config.ModuleConfig;
import com.quavador.config.WakeupConfig;
import com.quavador.param.BaseParams;
import com.quavador.recorder.AIAudioRecorder;
import com.quavador.recorder.AudioRecorder;
import com.quavador.recorder.RecorderListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * The engine for speech recognization.(语音识别引擎)
 *
 */
public class SpeechEngine implements AIEngine.aiengine_callback, EngineApi {
    static final String TAG = SpeechEngine.class.getName();
    /**
     * Created in the constructor before the init task is queued, so the init status can be posted
     * through it.
     */
    final SpeechHandler handler;

    /**
     * Set only by the init task on success; every queued start, stop, cancel and release task logs
     * and returns while it is false.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True between sessions. start clears it, and notifyError sets it with getAndSet so a
     * session's teardown runs once. While it is true, results are dropped and onRecordStopped does
     * nothing.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);
    /**
     * Claimed with compareAndSet in start, so a second start is refused while a session is active.
     * clearState clears it, and so does a LocalWakeupParams stop. Most client notifications are
     * sent only while it is true.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    AIEngine engine;
    private AudioRecorder recorder;


    /**
     * All deferred work goes through this executor. release sets it to null, after which the
     * public methods and engine callbacks return without doing anything.
     */
    private WorkerThread executor;
    /**
     * Set when the recorder reports started; it is the base for buffer elapsed times and for the
     * no-speech timeout.
     */
    private long startTime;
    EngineConfig config;
    private SpeechParams params;
    /**
     * Byte limit the recorder derives from the max speech time; a value of 0 or less turns the
     * size check off.
     */
    private int maxRecordDataSize;
    /**
     * Running byte count for the current recording, reset in onRecordStarted.
     */
    private int payloadSize;
    /**
     * Id returned by engine.start for the current session; it is attached to ready info and to
     * errors.
     */
    private String recordId;
    /**
     * -1 means no VAD status seen yet. Status 0 sets 0 from any state, status 1 moves 0 to 1, and
     * status 2 moves 1 to 2. Speech start therefore needs a silence status first.
     */
    private int vadState = -1;
    /**
     * Milliseconds, copied from params on each record start; 0 disables the no-speech check.
     */
    private int noSpeechTimeout;

    /**
     * Copied from params only when the config allows VAD, so otherwise it stays false.
     */
    private boolean vadEnable = false;
    /**
     * True when the params AI type equals "native"; wakeup handling depends on it.
     */
    private boolean isLocal = false;


    /**
     * Maps each live record id to its params type name. run() drops callbacks whose id is absent,
     * and clearState empties the map, so callbacks from a finished session are ignored. It is
     * guarded by its own monitor.
     */
    private Map<String, String> recordTypes = new HashMap<String, String>();

    /**
     * Receives recorder events and moves the work onto the executor, so engine feeding and
     * notifications run off the recorder's thread.
     */
    final class RecordListener implements RecorderListener {

        @Override
        public void onRecordStarted() {
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String threadName = Thread.currentThread().getName();
                        Thread.currentThread().setName(threadName + " - SpeechEngine : reord started");
                        try {
                            // startTime is written here on the executor, and the buffer runnables
                            // queued after this one read it.
                            startTime = System.currentTimeMillis();
                            SpeechReadyInfo speechReadyInfo = new SpeechReadyInfo();
                            speechReadyInfo.setRecordId(recordId);
                            speechReadyInfo.setTimestamp(startTime);

                            String audioFileSrc = params.getSaveAudioPath();

                            if (audioFileSrc != null) {
                                SpeechParams.checkAudioPath();
                            }
                            speechReadyInfo.setAudioFile(audioFileSrc);
                            // Posting ready info also opens the audio file in
                            // notifyReadyForSpeech, so the file opens only while a session is
                            // active.
                            if (started.get()) {
                                handler.notifyReadyForSpeech(speechReadyInfo);
                            }
                        } finally {
                            Thread.currentThread().setName(threadName);
                        }
                    }
                });
            }

            // These resets run right away on the calling thread rather than on the executor, so
            // they are in place before later buffer tasks run.
            noSpeechTimeout = params.getNoSpeechTimeout();
            payloadSize = 0;
            vadState = -1;
        }

        @Override
        public void onRecordError(final Exception exception) {
            if (executor == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Routed through notifyError, which tears the session down once and ignores
                    // further errors.
                    handler.notifyError(new AIError(70903, "异常: " + exception.getMessage(), recordId));
                }
            });
        }

        @Override
        public void onBufferReceived(final byte[] buffer, final int bufferReadResult) {
            // Copies only the bufferReadResult bytes that were filled, giving the queued task its
            // own array.
            final byte[] buff = new byte[bufferReadResult];
            System.arraycopy(buffer, 0, buff, 0, bufferReadResult);
            if (executor == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : buffer received");
                    try {
                        // Example: with a 1000-byte limit and 640-byte chunks, the second chunk
                        // brings payloadSize to 1280, which exceeds 1000, so error 70905 is
                        // raised.
                        payloadSize += bufferReadResult;
                        if (maxRecordDataSize > 0 && payloadSize > maxRecordDataSize) {
                            AILog.debug(TAG, "payloadSize: " + payloadSize);
                            handler.notifyError(new AIError(70905, "音频时长超出阈值(" + params.getMaxSpeechTimeS() + "s)", recordId));
                        }
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Every buffer is fed to the engine whether or not started is set.
                        engine.feed(buff);

                        if (started.get()) {
                            handler.notifyBufferReceived(buff, elapsed);
                        }
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }

        @Override
        public void onRecordStopped() {
            // After an error has torn the session down, stopped is true and the recorder stop is
            // ignored.
            if (stopped.get()) {
                return;
            }
            if (executor == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : record stopped");
                    try {
                        if (started.get()) {
                            handler.notifyVadEnd();
                        } else {
                            // A local wakeup stop has already cleared started; the file still closes.
                            handler.audioSaver.close();
                        }
                        // Stopping the engine here lets the final results arrive through run().
                        engine.stop();
                        AILog.debug(TAG, "called aiEngine.stop() in onRecordStop.");
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    private RecordListener recordListener = new RecordListener();


    /**
     * Returns true if the result carries an 'errid' or 'error' tag,
     * either at top level or an 'errid' inside 'result'.
     */
    public static boolean isErrorResult(String obj) {
        // Lower-cases the whole string first, so keys such as "ErrId" or "ERROR" also match. For
        // example, {"result":{"ErrId":5}} returns true. Input that fails to parse is logged and
        // yields false, and a "result" that is not an object also ends in the catch and yields
        // false.
        boolean isError = false;
        if (!TextUtils.isEmpty(obj)) {
            obj = obj.toLowerCase(Locale.ENGLISH);

            try {
                if (!TextUtils.isEmpty(obj)) {
                    JSONObject jsonObject = new JSONObject(obj);
                    if (jsonObject.has("errid") || jsonObject.has("error")) {
                        isError = true;
                    } else if (jsonObject.has("result")) {

                        if (jsonObject.optJSONObject("result").has("errid")) {
                            isError = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isError;
    }

    /**
     * Only queues initialization; success or failure reaches the callback later as onInit with the
     * engine status. On failure the engine is destroyed and initialized stays false.
     */
    public SpeechEngine(SpeechCallback callback, EngineConfig config) {
        this.config = config;
        engine = new AIEngine();
        handler = new SpeechHandler();
        handler.callback = callback;
        if (executor == null) {
            executor = new WorkerThread();
        }
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int status = engine.init(SpeechEngine.this.config);
                    if (status == AIConstant.OPT_SUCCESS) {
                        initialized.set(true);
                    } else {
                        engine.destroy();
                        AILog.error(TAG, "引擎初始化失败.");
                    }
                    handler.notifyStatus(status);
                }
            });
        }
    }

    @Override
    public final String getTypeName(int type) {
        return engine.getName(type);
    }

    @Override
    public final void stop() {
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized.get()) {
                    AILog.error(TAG, "引擎尚未初始化成功！请检查设置并确认onInit(int " +
                            "status)回调的状态" +
                            "码.");
                    return;
                }
                String threadName = Thread.currentThread().getName();
                Thread.currentThread().setName(threadName + " - SpeechEngine : stop");
                try {
                    // Before any start there is no session to stop.
                    if (params == null) {
                        return;
                    }
                    String type = params.getType();
                    if (TextUtils.equals(type, "LocalWakeupParams")) {
                        started.set(false);
                    }
                    if (params.isUseRecorder()) {
                        if (recorder != null) {
                            recorder.stop();
                        }
                    } else {
                        engine.stop();
                    }
                } finally {
                    Thread.currentThread().setName(threadName);
                }
            }
        });
    }


    @Override
    public final void start(final BaseParams param) {

        if (executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized.get()) {
                    AILog.error(TAG, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                    return;
                }

                String threadName = Thread.currentThread().getName();
                Thread.currentThread().setName(threadName + " - SpeechEngine : start");
                try {
                    if (param == null) {
                        AILog.error("QuavaDor Error", "param is null");
                        return;
                    }
                    // If started is already true, a second start is refused until cancel, an error
                    // or a last result clears it.
                    if (!started.compareAndSet(false, true)) {
                        AILog.warn(TAG, "语音引擎已经启动，请取消上一次操作后重新开始!");
                        return;
                    }

                    // Clearing stopped re-arms notifyError and notifyResult for the new session.
                    stopped.set(false);
                    params = (SpeechParams) param;

                    isLocal = params.getAIType().equals("native");
                    if (config.isVadAllowed()) {
                        vadEnable = params.isVadEnable();
                    }
                    AILog.info(TAG, "[LocalType = " + isLocal + ", VadEnable = " + vadEnable + "]");

                    // An empty device id is replaced with the id Util derives from the context.
                    if (params.getDeviceId().equals("")) {
                        params.setDeviceId(Util.getDid(config.getContext()));
                    }
                    // append network status to request.
                    if (!isLocal) {
                        // Network quality is added only for non-native sessions that record.
                        if (params.isUseRecorder()) {
                            params.setNetworkQuality(Util.getNetworkQuality(config.getContext()));
                        }
                    }

                    String json = params.toString();
                    AILog.info(TAG, "SpeechParams:\t" + json);

                    // The lock stops clearState, which cancel and release call on the caller's
                    // thread, from clearing the map between engine.start and registering the new
                    // id.
                    synchronized (recordTypes) {
                        recordId = engine.start(json, SpeechEngine.this);
                        if (recordId == null) {
                            // notifyError also clears started and marks the session stopped, so
                            // start can be called again.
                            handler.notifyError(new AIError(70902, "无法启动语音引擎!"));
                            return;
                        } else {
                            recordTypes.put(recordId, params.getType());
                        }
                    }

                    if (params.isUseRecorder()) {

                        AISampleRate sampleRate = params.getSampleRate();
                        SpeechParams.getAudioFormat();
                        AIAudioRecorder audioRecorder = AIAudioRecorder.create(sampleRate);
                        if (audioRecorder == null) {
                            handler.notifyError(new AIError(70901, "无法获取录音设备!"));
                            recorder = null;
                            return;
                        } else {
                            recorder = audioRecorder;
                            recorder.setListener(recordListener);
                            // The limit is derived from params.getMaxSpeechTimeS() and checked in
                            // onBufferReceived.
                            maxRecordDataSize = recorder.getMaxDataSize(params.getMaxSpeechTimeS());
                            AILog.debug(TAG, "maxRecordDataSize: " + maxRecordDataSize);
                            if (!recorder.start()) {
                                handler.notifyError(new AIError(70903, "录音失败!"));
                            }
                        }
                        if (recorder == null) {
                            return;
                        }
                    } else {
                        // Without a recorder, a stop task is queued at once; because isUseRecorder
                        // is false, it calls engine.stop().
                        stop();
                    }
                    AILog.info(TAG, "curRecordId : " + recordId + ",\tcallbackType : " + params.getType());
                } finally {
                    Thread.currentThread().setName(threadName);
                }

            }
        });
    }


    @Override
    public final void cancel() {
        handler.notifyFinish();
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized.get()) {
                    AILog.error(TAG, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                    return;
                }

                String threadName = Thread.currentThread().getName();
                Thread.currentThread().setName(threadName + " - SpeechEngine : cancel");
                try {
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    handler.audioSaver.close();
                    if (engine != null) {
                        engine.cancel();
                    }
                } finally {
                    Thread.currentThread().setName(threadName);
                }
            }
        });
    }

    /**
     * Returns true when the message carried volume, or carried vad_status with VAD enabled, so
     * run() treats it as consumed and not as an error or result. Example: statuses 0, 1, 2 in turn
     * set vadState to 0, then post VAD start, then set 2 and queue stop(). A 2 that arrives before
     * any 1 is ignored. Notifications are sent only while started is set.
     */
    public final boolean handleVadResult(String obj) {
        try {
            boolean result = false;
            if (!TextUtils.isEmpty(obj)) {
                JSONObject jsonObject = new JSONObject(obj);
                if (jsonObject.has("volume")) {
                    if (started.get()) {
                        handler.notifyVolume((float) jsonObject.getDouble("volume"));
                    }
                    result = true;
                }
                if (vadEnable && jsonObject.has("vad_status")) {

                    if (started.get()) {
                        int status = jsonObject.getInt("vad_status");
                        if (status == 0) {
                            if (vadState != 0) {
                                vadState = 0;
                            }
                        } else if (status == 1) {
                            if (vadState == 0) {
                                vadState = 1;
                                handler.notifyVadStart();
                                AILog.debug(TAG, "vad_start: " + System.currentTimeMillis());
                            }
                        } else if (status == 2) {
                            if (vadState == 1) {
                                vadState = 2;
                                AILog.debug(TAG, "vad_end: " + System.currentTimeMillis());
                                stop();
                            }
                        }
                    }

                    result = true;
                }
            }
            return result;
        } catch (JSONException e) {
            // A malformed value for a present key surfaces as an unchecked exception out of the
            // calling task.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void release() {
        handler.callback = null;
        handler.notifyFinish();
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized.get()) {
                    AILog.error(TAG, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                    // The engine was destroyed when init failed; only the executor is left.
                    executor.quit();
                    executor = null;
                    return;
                }

                String threadName = Thread.currentThread().getName();
                Thread.currentThread().setName(threadName + " - SpeechEngine : release");
                try {
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    handler.audioSaver.close();

                    engine.destroy();
                    engine = null;
                    executor.quit();
                    executor = null;
                } finally {
                    Thread.currentThread().setName(threadName);
                }
            }
        });
    }

    /**
     * Sends results to the client as Message codes on a Looper, and owns the writer that saves
     * recorded audio to a file.
     */
    final class SpeechHandler {
        private Handler handler;
        private HandlerThread handlerThread;
        private SpeechEngine speechEngine = SpeechEngine.this;
        private AudioFileWriter audioSaver;

        SpeechCallback callback;

        public SpeechHandler() {
            // When Util.isUnitTesting() is true, a dedicated HandlerThread's looper is used;
            // otherwise callbacks run on the main looper of the config context.
            boolean isUnittest = Util.isUnitTesting();
            if (isUnittest) {
                handlerThread = new HandlerThread("handlerThread-SpeechEngine");
                handlerThread.start();
            }
            handler = new Handler(isUnittest ? handlerThread.getLooper() : speechEngine.config.getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (callback == null) {
                        return;
                    }
                    // Codes: 1 init, 2 beginning of speech, 3 buffer, 4 end of speech, 5 error, 6
                    // ready, 7 results, 8 volume.
                    switch (msg.what) {
                        case 1:
                            callback.onInit((Integer) msg.obj);
                            break;
                        case 2:
                            callback.onBeginningOfSpeech();
                            break;
                        case 3:
                            Object[] objs = (Object[]) msg.obj;
                            callback.onBufferReceived((byte[]) objs[0], (Long) objs[1]);
                            break;
                        case 4:
                            callback.onEndOfSpeech();
                            break;
                        case 5:
                            callback.onError((AIError) msg.obj);
                            break;
                        case 6:
                            callback.onReadyForSpeech((SpeechReadyInfo) msg.obj);
                            break;
                        case 7:
                            callback.onResults((AIResult) msg.obj);
                            break;
                        case 8:
                            callback.onVolumeChanged((Float) msg.obj);
                            break;
                    }
                }

            };
            audioSaver = new AudioFileWriter();
        }

        /**
         * Ends the session for start and for run() but leaves stopped untouched.
         */
        private void clearState() {
            speechEngine.started.set(false);
            synchronized (speechEngine.recordTypes) {
                speechEngine.recordTypes.clear();
            }
            AILog.info(TAG, "finish");
        }

        public final void notifyVadStart() {
            Message.obtain(handler, 2).sendToTarget();

        }

        public final void notifyVolume(float vol) {
            Message.obtain(handler, 8, vol).sendToTarget();
        }

        public final void notifyStatus(final int status) {
            Message.obtain(handler, 1, status).sendToTarget();
        }

        /**
         * getAndSet lets only the first error after start do the teardown: release the recorder,
         * close the file, cancel the engine, post the error and clear state. Later errors are
         * dropped until the next start clears stopped. A null error becomes code 70900.
         */
        public final void notifyError(AIError error) {

            if (!speechEngine.stopped.getAndSet(true)) {
                if (speechEngine.recorder != null) {
                    speechEngine.recorder.release();
                    speechEngine.recorder = null;
                }
                audioSaver.close();
                if (speechEngine.engine != null) {
                    speechEngine.engine.cancel();
                }

                if (error == null) {
                    error = new AIError(70900, "未知错误");
                }
                AILog.warn(TAG, "SpeechEngine.onError():" + error.toString());
                Message.obtain(handler, 5, error).sendToTarget();
                clearState();
            }

        }

        /**
         * A result with isLast set ends the session through clearState while stopped stays false.
         */
        public final void notifyResult(AIResult result) {

            if (!speechEngine.stopped.get()) {
                AILog.debug(TAG, result.toString());
                Message.obtain(handler, 7, result).sendToTarget();
                if (result.isLast()) {
                    clearState();
                }
            }
        }

        /**
         * If the file cannot be opened, the audio path is set to null before posting, so the
         * client sees that no file is being saved.
         */
        public final void notifyReadyForSpeech(SpeechReadyInfo info) {
            String audioFileSrc = info.getAudioFile();
            if (audioFileSrc != null) {
                try {
                    audioSaver.open(new File(audioFileSrc), recorder);
                } catch (Exception e) {
                    //Getting audio file failed.
                    info.setAudioFile(null);
                    AILog.error(TAG, e.getMessage() == null ? "unknown exception in onReadyForSpeech" : e.getMessage());
                }
            }
            Message.obtain(handler, 6, info).sendToTarget();
        }

        /**
         * The no-speech check runs only when a buffer arrives. Example: with a 5000 ms timeout,
         * VAD on and vadState still -1 or 0, a buffer arriving 5200 ms after startTime raises
         * error 70904.
         */
        public final void notifyBufferReceived(byte[] buffer, long elapsed) {
            Object[] objs = new Object[]{buffer, elapsed};
            Message.obtain(handler, 3, objs).sendToTarget();

            audioSaver.write(buffer);

            if (speechEngine.noSpeechTimeout > 0 && speechEngine.vadEnable
                    && (speechEngine.vadState == 0 || speechEngine.vadState == -1) && System.currentTimeMillis() - speechEngine.startTime > speechEngine.noSpeechTimeout) {
                speechEngine.handler.notifyError(new AIError(70904,
                        "没有检测到语音", speechEngine.recordId));
            }

        }

        /**
         * Reads the outer engine's params; the file is closed only when a save path was set.
         */
        public final void notifyVadEnd() {
            Message.obtain(handler, 4).sendToTarget();
            if (!TextUtils.isEmpty(params.getSaveAudioPath())) {
                audioSaver.close();
            }
        }


        /**
         * With a WakeupConfig, wakeupValue 3 is posted as not last, values above 3 are posted as
         * last, and anything lower, including a missing value (-1), is dropped. Other module
         * configs post the result as not last, and a null config posts it unchanged. Unlike
         * notifyResult, this does not clear session state, and a missing "result" object ends in
         * the catch.
         */
        public final void notifyWakeupResult(AIResult result) {
            if (!speechEngine.stopped.get()) {
                try {
                    JSONObject jsonObject = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
                    if (jsonObject != null && jsonObject.has("wakeupValue") && speechEngine.started.get() && speechEngine.isLocal) {
                        ModuleConfig moduleConfig = speechEngine.config.getModuleConfig();
                        if (moduleConfig != null) {
                            if (moduleConfig instanceof WakeupConfig) {
                                if (jsonObject.optInt("wakeupValue", -1) == 3) {
                                    result.setLast(false);
                                } else if (jsonObject.optInt("wakeupValue", -1) > 3) {
                                    result.setLast(true);
                                } else {
                                    // 中间状态唤醒词不返回
                                    return;
                                }
                            } else {
                                result.setLast(false);
                            }
                        }
                        Message.obtain(handler, 7, result).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public final void notifyFinish() {
            clearState();
        }
    }

    @Override
    public int run(byte[] idBytes, int subCbType, byte[] data, int length) {
        if (executor == null) {
            return 0;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The id bytes are trimmed into the string key used in recordTypes.
                String recordIdTag = new String(idBytes).trim();
                byte dataCopy[] = new byte[length];
                System.arraycopy(data, 0, dataCopy, 0, length);

                AILog.info(TAG, "[subCbType = " + subCbType + ", recordId = " + recordIdTag + ", data.length() = " + dataCopy.length + "]");

                String tag;
                // Ids removed by cancel, release, an error or a last result are not found here, so
                // their messages are dropped.
                synchronized (recordTypes) {
                    tag = recordTypes.get(recordIdTag);
                    if (TextUtils.isEmpty(tag)) {
                        AILog.warn(TAG, "recordid not found in type-hashmap, unknown" + " type!");
                        return;
                    }
                }

                if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    AILog.debug(TAG, "callback:" + new String(dataCopy).trim());
                    // With a recorder, volume and VAD messages are consumed before the error
                    // check.
                    if (params.isUseRecorder()) {
                        if (handleVadResult(new String(dataCopy))) {
                            return;
                        }
                    }
                    if (isErrorResult(new String(dataCopy))) {
                        if (started.get()) {
                            // The raw JSON text is passed into the AIError together with the
                            // record id.
                            handler.notifyError(new AIError(Util.newUTF8String(dataCopy), recordIdTag));
                        }
                        return;
                    }
                }

                AILog.info(TAG, "tag:" + tag);
                // In the wakeup branch only JSON messages are handled; binary messages for this
                // type are dropped.
                if (TextUtils.equals(tag, "LocalWakeupParams")) {
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {

                        AIResult result = new AIResult();
                        result.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(dataCopy) : dataCopy);
                        result.setRecordId(recordIdTag);
                        result.setTimestamp(System.currentTimeMillis());
                        result.setResultType(subCbType);
                        try {

                            JSONObject jsonObject = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
                            // handle vadState
                            if (jsonObject != null && jsonObject.has("vadState")) {
                                int wakeupValue = jsonObject.optInt("wakeupValue", -1);
                                // This local vadState comes from the message and is separate from
                                // the field.
                                int vadState = jsonObject.optInt("vadState", 0);
                                // Speech start before a full wakeup only raises VAD start and
                                // posts no result.
                                if (vadState == 1 && wakeupValue < 3) {
                                    if (started.get()) {
                                        handler.notifyVadStart();
                                    }
                                    return;
                                } else if (vadState == 2) {
                                    if (started.get()) {
                                        handler.notifyVadEnd();
                                    }

                                    // 只有本地唤醒才会使用该逻辑
                                    if (TextUtils.equals(params.getType(), "LocalWakeupParams") && isLocal) {

                                        ModuleConfig moduleConfig = config.getModuleConfig();
                                        if (moduleConfig != null) {

                                            // These defaults apply when the module config is not a
                                            // WakeupConfig: visible wakeup with method 1.
                                            int wakeupMethod = 1;
                                            boolean visibleWakeup = true;
                                            if (moduleConfig instanceof WakeupConfig) {

                                                visibleWakeup = ((WakeupConfig) moduleConfig).isVisibleWakeup();
                                                wakeupMethod = ((WakeupConfig) moduleConfig)
                                                        .getWakeupMethod();
                                            }

                                            if (visibleWakeup) {

                                                // Method 1: a value above 3 cancels without posting,
                                                // a value of 3 is posted, and any other value is
                                                // dropped. Method 2 posts every value, subject to
                                                // notifyWakeupResult's filter, and also cancels when
                                                // the value is above 3.
                                                if (wakeupMethod == 1) {
                                                    if (wakeupValue > 3) {
                                                        cancel();
                                                    } else if (wakeupValue == 3) {
                                                        handler.notifyWakeupResult(result);
                                                    }
                                                    return;
                                                } else if (wakeupMethod == 2) {
                                                    handler.notifyWakeupResult(result);
                                                    if (wakeupValue > 3) {
                                                        cancel();
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                            // Reached when there is no vadState, when vadState is neither case
                            // above, or when wakeup is not visible or uses another method.
                            handler.notifyWakeupResult(result);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    AIResult result = new AIResult();
                    result.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(dataCopy) : dataCopy);
                    result.setRecordId(recordIdTag);
                    result.setTimestamp(System.currentTimeMillis());
                    result.setResultType(subCbType);

                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        // A JSON result is last when its eof field is 1; a binary result is last
                        // when its length is 0, so an empty chunk ends the stream.
                        result.setLast((new JSONResultParser(result.getResultObject().toString()).getEof() == 1));
                    } else if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                        result.setLast(length == 0);
                    }
                    // Results are forwarded only while the session is active.
                    if (started.get()) {
                        handler.notifyResult(result);
                    }
                }
            }
        });
        return 0;
    }

}
