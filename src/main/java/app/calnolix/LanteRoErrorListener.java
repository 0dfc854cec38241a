package app.calnolix;

import c.a.b.p;
import c.a.b.t;

public class LanteRoErrorListener implements p.a_2 {

	public final LanteRoListFragment fragment;

	public LanteRoErrorListener(LanteRoListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a(t error) {
		// A failed request shows stored notices and stops the refresh spinner.
		fragment.loadNotices(fragment.filterType);
	}
}
