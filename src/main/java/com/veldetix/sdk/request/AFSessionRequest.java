/*
 * Registers a session with the server without blocking. start puts a session packet in the
 * processor's queue and returns. A handler attached to that packet later marks the request errored
 * if needed, finishes it and reports the session as done.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFSessionPacket;

public class AFSessionRequest extends AFRequest {

    private AFSessionPacket sessionPacket = null;



    //
    //
    // constructor
    //
    //
    public AFSessionRequest() {
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Method Implementation
    //
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public AFRequestType getRequestType() {
        return AFRequestType.SESSION;
    }


    // implement start method
    // Note : start without finishing packet processing!
    public void start() {
        super.start();

        // create session packet + session packet handler
        sessionPacket = new AFSessionPacket();
        // The handler is attached before the packet is queued, so it is in place whenever the
        // processor completes the packet.
        sessionPacket.setHttpPacketHandler(new AFSessionPacketHandler());
        sessionPacket.setTimeout(getTimeout());

        // add packet (wait in queue if processing other packets)
        AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
        // Unlike the reward request, this only enqueues the packet and returns; finish is called
        // later from the handler.
        httpPacketProcessor.addPacket(sessionPacket);
    }

    //
    // AFSessionPacketHandler
    //
    class AFSessionPacketHandler extends AFHttpPacketHandler<AFSessionPacket> {

        public AFSessionPacketHandler() {
        }

        @Override
        //finished load request
        public void onFinish(AFSessionPacket packet) {

            if ( packet.isError() ) {
                AFSessionRequest.this.error();
            }

            AFSessionRequest.this.finish();
            // Session completion is reported globally on both success and failure, after the
            // request has been finished.
            AFGlobal.onFinishSession();
        }

    }

}
