/*
 * Stand-in for the phone's "resource:" protocol, which MicroEmulator lacks: MicroEmulator opens a
 * protocol through a class org.microemu.cldc.<protocol>.Connection. This one serves the class-path
 * resource "/name", read whole, so that a single read(buffer, 0, size) gets every byte, as on the
 * phone.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {

    private byte[] data;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        InputStream in = Connection.class.getResourceAsStream("/" + name.substring(name.indexOf(':') + 1));
        if (in == null) {
            throw new ConnectionNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        in.close();
        data = out.toByteArray();
        return this;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(data);
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
