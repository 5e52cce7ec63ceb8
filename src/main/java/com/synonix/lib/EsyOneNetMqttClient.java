/*
 * Wraps a Paho MqttAsyncClient. connect() stores the client id and retry delay, builds
 * clean-session MQTT 3.1.1 options with a retained "close" will, and starts an asynchronous
 * connect. Paho's connect, loss, message and publish events are passed to every registered
 * EsyMqttListener under a lock on listenerList. A lost or failed connection waits
 * reconnectInterval, then reconnects with the same options, and each further failure repeats this.
 * The report methods pack data points into a binary payload of a type byte, a length prefix and
 * JSON, and publish it on the "$dp" topic.
 */
package com.synonix.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class EsyOneNetMqttClient {
    
    /**
     * The platform's broker; the system property "onenet.host" points it elsewhere (runs and tests
     * on this machine use a broker on loopback).
     */
    public static final String HOST = System.getProperty("onenet.host", "tcp://mqtt.heclouds.com:6002");
    /**
     * Both values are in seconds, the unit MqttConnectOptions takes for the connection timeout and
     * keep-alive.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10;
    public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 20;
    
    public String clientId;
    /**
     * Milliseconds, since it goes straight to Thread.sleep before each reconnect.
     */
    public int reconnectInterval;
    public MqttAsyncClient client;
    public MqttConnectOptions options;
    /**
     * Guarded by synchronizing on the list itself in add, remove and every fan-out loop.
     */
    public ArrayList<EsyMqttListener> listenerList = new ArrayList<>();
    
    public interface EsyMqttListener {
        void onMqttConnectionLost();
        void onMqttConnectSuccess();
        void onMqttConnectFailed();
        void onMqttPublishSuccess(IMqttToken token);
        void onMqttPublishFailed(IMqttToken token);
        void onMqttMessageArrived(String topic, MqttMessage message);
    }
    
    public void addListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            // indexOf uses equals, so a listener already present is not added twice and gets each
            // event once.
            if(listenerList.indexOf(listener) == -1) {
                listenerList.add(listener);
            }
        }
    }
    
    public void removeListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }
    
    /**
     * 接收服务器消息回调
     */
    public MqttCallback mqttCallback = new MqttCallback() {
        
        @Override
        public void connectionLost(Throwable cause){
            try{
                synchronized (listenerList) {
                    for(EsyMqttListener listener : listenerList) {
                        listener.onMqttConnectionLost();
                    }
                }
                // Listeners learn of the loss before the wait; the reconnect goes through
                // connectionListener, so a failed attempt keeps retrying through its onFailure,
                // while an exception thrown by reconnect is only printed and ends the retries.
                Thread.sleep(reconnectInterval);
                reconnect(connectionListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception{
            System.out.println(message.toString());
            synchronized (listenerList) {
                for(EsyMqttListener listener : listenerList) {
                    listener.onMqttMessageArrived(topic, message);
                }
            }
        }
        
        @Override
        public void deliveryComplete(IMqttDeliveryToken token){
        
        }
    };
    
    /**
     * 与服务器连接回调
     */
    public IMqttActionListener connectionListener = new IMqttActionListener() {
        
        @Override
        public void onSuccess(IMqttToken asyncActionToken){
            synchronized (listenerList) {
                for(EsyMqttListener listener : listenerList) {
                    listener.onMqttConnectSuccess();
                }
            }
        }
        
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception){
            // Each failed connect or reconnect notifies listeners, sleeps reconnectInterval and
            // tries again with this same listener, until one succeeds or reconnect throws.
            exception.printStackTrace();
            try {
                synchronized (listenerList) {
                    for(EsyMqttListener listener : listenerList) {
                        listener.onMqttConnectFailed();
                    }
                }
                Thread.sleep(reconnectInterval);
                reconnect(connectionListener);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        
    };
    
    /**
     * 数据点发布结果回调
     */
    public IMqttActionListener publishListener = new IMqttActionListener() {
        //发布成功回调
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            synchronized (listenerList) {
                for(EsyMqttListener listener : listenerList) {
                    listener.onMqttPublishSuccess(asyncActionToken);
                }
            }
        }
        
        //发布失败回调
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // Publish failures are reported, not retried; the token lets listeners tie a result to
            // its publish and user context.
            exception.printStackTrace();
            synchronized (listenerList) {
                for(EsyMqttListener listener : listenerList) {
                    listener.onMqttPublishFailed(asyncActionToken);
                }
            }
        }
    };
    
    /**
     * Must run before reconnect, subscribe, unsubscribe, publish or any report, since they use the
     * client (and reconnect the options) set here; clientId is stored first because
     * getDefaultTopic needs it for the will.
     */
    public void connect(String clientId, String username, String password, int reconnectInterval) throws MqttException {
        this.clientId = clientId;
        this.reconnectInterval = reconnectInterval;
        client = new MqttAsyncClient(HOST, clientId, new MemoryPersistence());
        options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        options.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        options.setKeepAliveInterval(DEFAULT_KEEP_ALIVE_INTERVAL);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // The callback is set before connecting, so a loss or an incoming message is delivered
        // from the first connection on.
        client.setCallback(this.mqttCallback);
        // If the link drops without a clean disconnect, the broker publishes "close" at QoS 2,
        // retained, on "s" plus clientId; e.g. id 42 gives topic "s42".
        options.setWill(getDefaultTopic(),"close".getBytes(), 2, true);
        // this is passed as the token's user context, and the result arrives in
        // connectionListener.
        client.connect(options, this, this.connectionListener);
    }
    
    public String getDefaultTopic() {
        return "s" + clientId;
    }
    
    public void reconnect(IMqttActionListener reconnectListener) throws MqttException{
        // Reuses the client and options from connect(); with clean session on, the broker keeps no
        // subscriptions across a reconnect.
        client.connect(options, this, reconnectListener);
    }
    
    public void subscribe(String topic, int qos) throws MqttException {
        client.subscribe(topic, qos);
    }
    
    public void unsubscribe(String topic) throws MqttException {
        client.unsubscribe(new String[]{topic});
    }
    
    public void publish(String topic, MqttMessage message, Object userContext) throws MqttException{
        // The outcome goes to publishListener, which passes it on to every listener.
        client.publish(topic, message, userContext, this.publishListener);
    }
    
    /**
     * 类型1数据点上报
     */
    public void report1(DataStreamType1 dsType1, int qos, Object userContext) throws Exception {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bOutputStream);
        byte[] temp = EsyUtils.om.writeValueAsString(dsType1).getBytes();
        dataOutputStream.writeByte(0x01);
        // writeShort writes the length as 2 big-endian bytes, keeping only its low 16 bits; e.g.
        // 20 bytes of JSON give a payload of 1 + 2 + 20 = 23 bytes.
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        this.report(message, userContext);
        // Closing after report is harmless, because toByteArray already copied the payload into
        // the message.
        dataOutputStream.close();
        bOutputStream.close();
    }
    
    /**
     * 类型2数据点上报
     */
    public void report2(String dataStreamId, Object content, int qos, long timeStamp,
                        String timeZone, Object userContext) throws Exception {
        // The payload is byte 0x02, a 2-byte length and the JSON of ds_id and at, then a 4-byte
        // length and the compressed UTF-8 JSON of content.
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bOutputStream);
        
        DataStreamType2 dsType2 = new DataStreamType2();
        dsType2.ds_id = dataStreamId;
        // timeStamp is epoch milliseconds, as Date takes it, formatted to millisecond precision in
        // the given time zone.
        dsType2.at = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", timeZone).format(new Date(timeStamp));
        byte[] temp = EsyUtils.om.writeValueAsString(dsType2).getBytes();
        dataOutputStream.writeByte(0x02);
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        
        // Only this JSON is encoded explicitly as UTF-8; the header JSON uses the default charset
        // through getBytes().
        temp = EsyUtils.compress(EsyUtils.om.writeValueAsString(content).getBytes("utf-8"));
        dataOutputStream.writeInt(temp.length);
        dataOutputStream.write(temp);
        
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        this.report(message, userContext);
        dataOutputStream.close();
        bOutputStream.close();
    }
    
    /**
     * 类型3数据点上报
     */
    public void report3(String text, int qos, Object userContext) throws Exception {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bOutputStream);
        
        // The text uses the default charset; an empty text gives the 3 bytes 03 00 00.
        byte[] temp = text.getBytes();
        dataOutputStream.writeByte(0x03);
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        this.report(message, userContext);
        dataOutputStream.close();
        bOutputStream.close();
    }
    
    public void report(MqttMessage message, Object userContext) throws MqttException{
        // Every report type is published on this one topic.
        this.publish("$dp", message, userContext);
    }
    
    /**
     * Object tree that report1 serializes with EsyUtils.om: datastreams, each with an id and
     * datapoints made of at and value.
     */
    public static class DataStreamType1 {
        public ArrayList<DataStream> datastreams = new ArrayList<>();
        
        public static class DataStream {
            public String id;
            public ArrayList<DataPoint> datapoints = new ArrayList<>();
        }
        
        public static class DataPoint {
            public String at;
            public Object value;
        }
    }
    
    /**
     * Header object for report2, where at holds the formatted timestamp.
     */
    public static class DataStreamType2 {
        public String ds_id;
        public String at;
    }
    
    public static class EsyMqttCmd {
        public String auth;
        public String[] types;
        public String[] params;
        public long duration;
        // 判断命令是否相同
        public boolean isSame(String... args) {
            // True only when args has as many entries as types and each matches by compareTo in
            // the same order; e.g. types {"a","b"} match ("a","b") but not ("b","a") or ("a").
            // types and every args entry must be non-null.
            if (args.length != this.types.length) {
                return false;
            } else {
                for (int i = 0; i < args.length; i++) {
                    if (args[i].compareTo(this.types[i]) != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
