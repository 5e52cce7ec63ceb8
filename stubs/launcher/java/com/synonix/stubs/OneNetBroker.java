// Stand-in for the OneNet MQTT platform (no outside network here): an MQTT 3.1.1 server on
// loopback, built on netty's MQTT codec. It accepts only the device's connection (client id =
// device id, user name = product id, password = device auth), acknowledges its publishes, keeps
// each "$dp" payload for the run to read, and pushes commands to the connected device as the
// platform does ("$creq/<uuid>", QoS 0; the device subscribes to nothing).
package com.synonix.stubs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneNetBroker implements Closeable {
    private final String clientId;
    private final String userName;
    private final String password;
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final Channel server;
    private final List<byte[]> datapoints = new ArrayList<>();
    private volatile Channel device;

    /** Listens on 127.0.0.1:port (0 = any free port) for the device with these credentials. */
    public OneNetBroker(int port, String clientId, String userName, String password) throws InterruptedException {
        this.clientId = clientId;
        this.userName = userName;
        this.password = password;
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new MqttDecoder(1 << 20), MqttEncoder.INSTANCE, new Session());
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** Whether the device is connected now. */
    public boolean connected() {
        Channel ch = device;
        return ch != null && ch.isActive();
    }

    /** The "$dp" payloads received so far, oldest first. */
    public List<byte[]> datapoints() {
        synchronized (datapoints) {
            return new ArrayList<>(datapoints);
        }
    }

    /** Pushes a command to the connected device; false when no device is connected. */
    public boolean push(String command) {
        Channel ch = device;
        if (ch == null || !ch.isActive()) {
            return false;
        }
        ch.writeAndFlush(MqttMessageBuilders.publish().topicName("$creq/" + UUID.randomUUID()).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.wrappedBuffer(command.getBytes(StandardCharsets.UTF_8))).build());
        return true;
    }

    @Override
    public void close() {
        if (group.isShuttingDown()) {
            return;
        }
        server.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }

    private class Session extends SimpleChannelInboundHandler<MqttMessage> {
        private boolean accepted;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
            if (msg.decoderResult().isFailure()) {
                ctx.close();
                return;
            }
            MqttMessageType type = msg.fixedHeader().messageType();
            if (type == MqttMessageType.CONNECT) {
                MqttConnectMessage connect = (MqttConnectMessage) msg;
                byte[] pass = connect.payload().passwordInBytes();
                accepted = clientId.equals(connect.payload().clientIdentifier())
                        && userName.equals(connect.payload().userName())
                        && pass != null && password.equals(new String(pass, StandardCharsets.UTF_8));
                MqttMessage connAck = MqttMessageBuilders.connAck().sessionPresent(false).returnCode(accepted
                        ? MqttConnectReturnCode.CONNECTION_ACCEPTED : MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD).build();
                if (accepted) {
                    // A later accepted connection replaces device but leaves the earlier channel
                    // open, unlike an MQTT 3.1.1 server, which closes the existing client with the
                    // same client id.
                    device = ctx.channel();
                    ctx.writeAndFlush(connAck);
                } else {
                    ctx.writeAndFlush(connAck).addListener(ChannelFutureListener.CLOSE);
                }
            } else if (!accepted) {
                ctx.close();
            } else if (type == MqttMessageType.PUBLISH) {
                MqttPublishMessage publish = (MqttPublishMessage) msg;
                if ("$dp".equals(publish.variableHeader().topicName())) {
                    synchronized (datapoints) {
                        datapoints.add(ByteBufUtil.getBytes(publish.payload()));
                    }
                }
                if (msg.fixedHeader().qosLevel() == MqttQoS.AT_LEAST_ONCE) {
                    ctx.writeAndFlush(MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build());
                }
            } else if (type == MqttMessageType.PINGREQ) {
                ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)));
            } else if (type == MqttMessageType.DISCONNECT) {
                ctx.close();
            }
        }
    }
}
