package com.mobvista.msdk.base.b.b;

// Stand-in for the Mobvista ad SDK's upload-progress listener, as its multipart body (e) calls it.
interface g {
  void a(int bytesWritten, int totalLength);
}
