package com.dralafen.fingoservice;

interface IFingoService {
	ParcelFileDescriptor getFD(String name);
	ParcelFileDescriptor getFDForSharedEvent(String name);
}
