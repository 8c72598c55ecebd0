package com.tormerio.affiliateads.image;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs image requests one at a time on a worker thread of its own, in queue order.
 */
public class RequestExecutor {

    private final LinkedBlockingDeque<ImageRequest> queue = new LinkedBlockingDeque<>();

    public RequestExecutor() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        queue.take().run();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "HSImageRequestExecutor");
        worker.setDaemon(true);
        worker.start();
    }

    public void execute(ImageRequest request) {
        submit(request, false);
    }

    /**
     * @param urgent true puts the request at the front of the queue, so it runs next.
     */
    public void submit(ImageRequest request, boolean urgent) {
        if (urgent) {
            queue.addFirst(request);
        } else {
            queue.addLast(request);
        }
    }
}
