/*
 * Holds the UUIDs of the sensor's GATT services, characteristics and descriptor, plus a list of
 * command values. They are interface constants, so each is implicitly public, static and final.
 * The custom UUIDs share one base and differ only in their first byte.
 */
package com.calbetra.snor.utils.bluetooth;

import java.util.UUID;

public interface GattUuids {

	String logTag = GattUuids.class.getName();

	int[] commandBytes = new int[] { 2, 129, 225, 0 };
	/**
	 * The standard Bluetooth Client Characteristic Configuration Descriptor (0x2902), which is
	 * written to switch notifications on for a characteristic.
	 */
	UUID clientConfigDescriptor = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	UUID dataServiceUuid = UUID.fromString("01366e80-cf3a-11e1-9ab4-0002a5d5c51b");

	UUID commandCharUuid = UUID.fromString("03366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID statusCharUuid = UUID.fromString("02366e80-cf3a-11e1-9ab4-0002a5d5c51b");

	UUID configCharUuid = UUID.fromString("0b366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID sensorCharUuid = UUID.fromString("0c366e80-cf3a-11e1-9ab4-0002a5d5c51b");

	UUID batteryCharUuid = UUID.fromString("04366e80-cf3a-11e1-9ab4-0002a5d5c51b");

	UUID timeCharUuid = UUID.fromString("05366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID calibCharUuid = UUID.fromString("06366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID resetCharUuid = UUID.fromString("07366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	/**
	 * Holds the same value as clientConfigDescriptor.
	 */
	UUID clientConfigDescriptorCopy = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The firmware service: the version characteristic, and the page characteristics through
	 * which FirmwareUpdater writes a new image.
	 */
	UUID PAGE_SERVICE = UUID.fromString("08366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID versionCharacteristic = UUID.fromString("09366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID PAGE_STATE = UUID.fromString("0a366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID PAGE_INDEX = UUID.fromString("0d366e80-cf3a-11e1-9ab4-0002a5d5c51b");
	UUID DATA = UUID.fromString("0e366e80-cf3a-11e1-9ab4-0002a5d5c51b");
}
