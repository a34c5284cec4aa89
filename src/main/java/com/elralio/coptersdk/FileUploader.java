/*
 * Loads a file into memory and sends it to the copter in serial data packets of 125 bytes. It also
 * acts as a packet filter that inverts the answer of another filter. Chunk index i covers bytes
 * from i*125, and the last chunk is shorter; sendChunk returns false once the index passes the end
 * of the data. Commands go out as a TELLCOPTER long command whose first or second parameter
 * carries 1 for true and 2 for false. Command acks reach handleReply through a listener that
 * uploadFile registers.
 */
package com.elralio.coptersdk;

import android.os.Bundle;
import android.util.Log;

import com.elralio.coptersdk.bean.CopterParameter;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.PacketFilter;
import com.elralio.coptersdk.connection.PacketListener;
import com.elralio.coptersdk.connection.PacketTypeFilter;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.CommandAckPacket;
import com.elralio.coptersdk.packet.CommandLongPacket;
import com.elralio.coptersdk.packet.SerialDataPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUploader implements PacketFilter {
    private float ratioA;
    private float ratioB;
    private Connection connection;
    private byte[] fileData;
    private int chunkIndex;
    private static final int CHUNK_SIZE = 125;
    public PacketFilter callback;

    public FileUploader() {
        connection = Connection.getInstance();
    }

    private void requestVersionInfo() {
        CopterControl copter = CopterControl.getInstance();
        copter.requestParameters(new CopterParameter[] { CopterParameter.FIRMWARE_VERSION,
                CopterParameter.BL_NUM }, new OnResultListener() {
            @Override
            public final void onResult(Bundle bundle) {
                if (bundle == null) {
                    return;
                }
                float newFirmware = bundle.getFloat(CopterParameter.FIRMWARE_VERSION.name());
                float newBootloader = bundle.getFloat(CopterParameter.BL_NUM.name());
            }
        });
    }

    private void uploadFile(File file) throws IOException{
        FileInputStream inputStream = new FileInputStream(file);
        // available() is taken as the file length, and readFully then fills exactly that many
        // bytes or throws EOFException.
        fileData = new byte[inputStream.available()];
        new DataInputStream(inputStream).readFully(fileData);
        inputStream.close();

        // Each call adds one more ack listener.
        Connection.addPacketListener(new PacketListener() {
            @Override
            public void onPacket(BasePacket packet) {
                handleReply(packet);
            }
        }, new PacketTypeFilter(CommandAckPacket.class));
    }

    private static void handleReply(BasePacket packet) {
        CommandAckPacket commandAck = (CommandAckPacket) packet;
        if (commandAck.result == 131) {
            MavCommand command = MavCommand.TELLCOPTER;
        }
    }

    /**
     * val chooses between 1 and 2, and param2 chooses the field that carries it. The other field
     * keeps the value it was constructed with.
     */
    private void sendCommand(boolean val, boolean param2) {
        CommandLongPacket cmd = new CommandLongPacket(MavCommand.TELLCOPTER);
        if (param2) {
            cmd.param2 = val ? 1f : 2f;
        } else {
            cmd.param1 = val ? 1f : 2f;
        }
        connection.send(cmd);
    }

    private boolean sendChunk(short index) {
        // For a 300-byte file, index 0 gives rest 300, cut to 125; index 1 gives 175, cut to 125;
        // index 2 gives 50, the last chunk, which is logged; index 3 gives -75 and returns false.
        int rest = fileData.length - index * CHUNK_SIZE;
        if (rest <= 0) {
            return false;
        }
        if (rest > CHUNK_SIZE) {
            rest = CHUNK_SIZE;
        } else {
            Log.d("======", "最后长度：" + rest);
        }
        byte[] dataToSend = new byte[rest];
        System.arraycopy(fileData, index * CHUNK_SIZE, dataToSend, 0, rest);
        connection.send(new SerialDataPacket(index, dataToSend));
        return true;
    }

    /**
     * Null is rejected here, not when accept() first dereferences it.
     */
    private FileUploader(PacketFilter callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Parameter cannot be null.");
        }
        this.callback = callback;
    }

    @Override
    public boolean accept(BasePacket packet) {
        // Passes exactly the packets that the wrapped filter refuses.
        return !callback.accept(packet);
    }
}
