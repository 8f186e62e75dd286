/*
 * Lists the string keys used with PreferencesManager lookups such as getString. Each entry's value
 * is the stored key itself, so renaming a value stops reads of data saved under the old key.
 */
package com.example.comiexhibitionhelper.service

enum class PreferencesKeys(val value: String) {
  GroupName("groupName"),
  LocalGroupName("localGroupName"),
  QrcodePrefix("qrcodePrefix"),
  AutoGenSnapshot("autoGenSnapshot"),
  RemoteDatabaseAddress("remoteDatabaseAddress"),
  RemoteToken("remoteToken"),
  /**
   * Read by checkAndConnectLocalDatabase and used as the local Room database name.
   */
  LocalDatabaseAddress("localDatabaseAddress"),
  /**
   * Compared with DatabaseType.Local.value to decide whether to connect the local database.
   */
  DatabaseType("databaseType"),
  EnableBlueTooth("enableBlueTooth"),
  PrintWhenCreatingTicket("printWhenCreatingTicket"),
  SwitchLayout("SwitchLayout"),
  SelectedBlueToothDevice("selectedBlueToothDevice"),
  BlueToothPrinter("blueToothPrinter"),
  OrderModeEnabled("order_mode_enabled"),
  OrderModePassword("order_mode_password"),
  OrderModeConfirmPassword("order_mode_confirm_password"),
  OrderModeQrCodeUri("order_mode_qr_code_uri"),
  BluetoothDeviceEnabled("bluetooth_device_enabled"),
  AutoSyncAfterCreating("auto_sync_after_creating"),
}
