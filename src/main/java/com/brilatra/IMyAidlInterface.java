/*
 * 按 IMyAidlInterface.aidl 生成的接口（aidl 工具的输出，只留两个服务用到的 Stub）：
 * interface IMyAidlInterface {
 *     void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
 * }
 */
package com.brilatra;

public interface IMyAidlInterface extends android.os.IInterface {

	/**
	 * Receiving side: a Binder that unpacks incoming calls and passes them to basicTypes, which a
	 * subclass implements.
	 */
	public static abstract class Stub extends android.os.Binder implements com.brilatra.IMyAidlInterface {
		private static final java.lang.String DESCRIPTOR = "com.brilatra.IMyAidlInterface";

		public Stub() {
			// Registers this object under DESCRIPTOR, so a caller in the same process gets it back
			// directly instead of a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Answers a descriptor query with the interface name.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_basicTypes: {
					// Checks that the caller wrote the same descriptor token; the arguments must
					// then be read in exactly the order they were written.
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					long _arg1 = data.readLong();
					// The boolean travels as an int, and any nonzero value reads as true.
					boolean _arg2 = (0 != data.readInt());
					float _arg3 = data.readFloat();
					double _arg4 = data.readDouble();
					java.lang.String _arg5 = data.readString();
					this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The first user transaction code, which is what the switch above matches.
		 */
		static final int TRANSACTION_basicTypes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString)
			throws android.os.RemoteException;
}
