package pro.brilano.keyboardstudio.service;

import java.util.ArrayList;
import java.util.List;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.jspecify.annotations.Nullable;

/**
 * A connection to the ZMK Studio RPC endpoint.
 *
 * <p>The endpoint is the vendor HID interface (usage page {@code 0xff60},
 * usage {@code 0x61}); each write and read carries one 32-byte report.</p>
 */
public final class HidLink implements AutoCloseable {

    public static final int VENDOR_ID = 0x3434;
    public static final int USAGE_PAGE = 0xff60;
    public static final int USAGE = 0x61;
    public static final int REPORT_SIZE = 32;

    /** A USB interface that speaks ZMK Studio, told apart from other VID 0x3434 interfaces. */
    public record Endpoint(String path, String product, int productId) {
        public boolean isDongle() {
            // This product id marks the dongle.
            return productId == 0xd030;
        }
    }

    /** Thrown when the device is gone or the link was closed. */
    public static final class GoneException extends RuntimeException {
        GoneException() {
            // No cause, no suppression and no stack trace, which keeps this exception cheap to
            // throw on every lost device.
            super("device gone", null, false, false);
        }
    }

    private static @Nullable HidServices services;

    private final HidDevice device;
    private final Endpoint endpoint;

    /* Writes and closing share one lock, so two threads never interleave
       reports and no report is written after the device is closed. */
    private final Object writing = new Object();
    private volatile boolean closed;

    private HidLink(final HidDevice device, final Endpoint endpoint) {
        this.device = device;
        this.endpoint = endpoint;
    }

    /**
     * Synchronized so the services are created only once. Auto-start is off.
     */
    private static synchronized HidServices services() {
        if (services == null) {
            HidServicesSpecification spec = new HidServicesSpecification();
            spec.setAutoStart(false);
            services = HidManager.getHidServices(spec);
        }
        return services;
    }

    /** Every attached Studio endpoint, with enough identity to tell a main from a dongle. */
    public static List<Endpoint> endpoints() {
        List<Endpoint> found = new ArrayList<>();
        for (HidDevice d : services().getAttachedHidDevices()) {
            // Masked to compare as unsigned 16-bit values.
            if ((d.getVendorId() & 0xffff) != VENDOR_ID) continue;
            if ((d.getUsagePage() & 0xffff) != USAGE_PAGE) continue;
            if ((d.getUsage() & 0xffff) != USAGE) continue;
            String product = d.getProduct() == null ? "" : d.getProduct().trim();
            found.add(new Endpoint(d.getPath(), product, d.getProductId() & 0xffff));
        }
        return found;
    }

    /** Opens a specific endpoint, or returns {@code null} when it cannot be opened. */
    public static @Nullable HidLink open(final Endpoint endpoint) {
        for (HidDevice d : services().getAttachedHidDevices()) {
            if (!d.getPath().equals(endpoint.path())) continue;
            // The first path match decides. A failed open returns null without looking further.
            return d.open() ? new HidLink(d, endpoint) : null;
        }
        return null;
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    /** Sends one report containing {@code payload}, padded to {@link #REPORT_SIZE} bytes. */
    public void send(final int... payload) {
        byte[] report = new byte[REPORT_SIZE];
        // A payload longer than 32 values is cut off. Each cast keeps only the low 8 bits, so
        // 0x1ff becomes 0xff.
        for (int i = 0; i < payload.length && i < REPORT_SIZE; i++) {
            report[i] = (byte) payload[i];
        }
        synchronized (writing) {
            /* A closed link drops the report silently. */
            if (closed) return;
            device.write(report, REPORT_SIZE, (byte) 0);
        }
    }

    /**
     * Reads the next report, if one arrives within {@code timeoutMillis}.
     *
     * @return the report, or {@code null} on timeout
     * @throws GoneException when the device disappeared
     */
    public byte @Nullable [] receive(final int timeoutMillis) {
        // Reads take no lock; only this check guards them against a closed link.
        if (closed) throw new GoneException();
        byte[] in = new byte[REPORT_SIZE];
        int read;
        try {
            read = device.read(in, timeoutMillis);
        } catch (IllegalStateException e) {
            throw new GoneException();
        }
        // A negative count means a device error; zero means the timeout passed.
        if (read < 0) {
            throw new GoneException();
        }
        return read > 0 ? in : null;
    }

    /** True once the link has been closed and must not be reused. */
    public boolean isClosed() {
        return closed;
    }

    /** Sends a request report and reads one report in return. */
    public byte @Nullable [] ask(final int timeoutMillis, final int... payload) {
        // On a closed link the send is dropped, and receive then throws GoneException.
        send(payload);
        return receive(timeoutMillis);
    }

    @Override
    public void close() {
        synchronized (writing) {
            if (closed) return;
            // Set under the lock, so a send already in progress finishes before the device closes.
            closed = true;
            device.close();
        }
    }
}
