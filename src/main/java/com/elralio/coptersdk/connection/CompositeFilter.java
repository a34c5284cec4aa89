/*
 * Treats several packet filters as one, checked in insertion order, keeping them in an array whose
 * first size slots hold the added filters.
 */
package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;

public final class CompositeFilter implements PacketFilter {
	private PacketFilter[] filters;
	private int size = 0;
	
	public CompositeFilter() {
		filters = new PacketFilter[3];
	}
	
	public CompositeFilter(PacketFilter filter1, PacketFilter filter2) {
		size = 2;
		filters = new PacketFilter[size];
		filters[0] = filter1;
		filters[1] = filter2;
	}
	
	public final void add(PacketFilter filter) {
		// A full array is copied into one two slots larger: the default three slots become five on
		// the fourth add.
		if (size == filters.length) {
			PacketFilter[] old = filters;
			
			filters = new PacketFilter[old.length + 2];
			for (int i = 0; i < old.length; ++i) {
				filters[i] = old[i];
			}
		}
		
		filters[size] = filter;
		size++;
	}

	/**
	 * CompositeFilter的过滤方式相当于数学中的或
	 */
	@Override
	public final boolean accept(BasePacket packet) {
		for (int i = 0; i < size; ++i) {
			if (filters[i].accept(packet)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final String toString() {
		return filters.toString();
	}

}
