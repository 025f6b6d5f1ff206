// Stand-in for the absent speech SDK core (NinaCore): a session with the speech gateway named by the
// server configuration (gateway address and port), written from its callers.
package NinaCore;

import android.content.res.Resources;

import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.NinaServerConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class Session {
    private final String id = UUID.randomUUID().toString();
    private InetSocketAddress gateway;
    private volatile boolean started;
    private volatile boolean closed;

    /** Resolves the gateway of the controller's server configuration. */
    public void initialize() throws UnknownHostException {
        NinaServerConfiguration configuration = NinaMobileController.getInstance().getServerConfiguration();
        InetAddress address = InetAddress.getByName(configuration.getGatewayAddress());
        gateway = new InetSocketAddress(address, configuration.getGatewayPort());
    }

    public void start() {
        if (gateway == null) {
            throw new IllegalStateException("session not initialized");
        }
        started = true;
        Logger.debug("Session", "session " + id + " started with gateway " + gateway);
    }

    public void close() {
        closed = true;
        Logger.debug("Session", "session " + id + " closed");
    }

    public boolean isActive() {
        return started && !closed;
    }

    public PromptPlayer createPromptPlayer(Resources resources) {
        return new PromptPlayer(this, NinaMobileController.getInstance().getContext(), resources);
    }
}
