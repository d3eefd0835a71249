package nz.co.aldazo.hms2;

import java.util.EventListener;

public interface ShutdownListener extends EventListener {

	void onShutdown(ShutdownEvent event);
}
