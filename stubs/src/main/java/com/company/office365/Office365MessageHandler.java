/*
 * Stand-in for the message handlers of the Office 365 modules, whose real work reaches Microsoft 365
 * and cannot run here. It claims the requests for its module by their java.handler, works on one at
 * a time for a set time and answers COMPLETED.
 */
package com.company.office365;

import com.company.product.util.ThreadUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.message.handler.MessageHandler;
import com.company.util.message.handler.MessageHandlerConfig;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

public class Office365MessageHandler implements MessageHandler<Request, Status> {

    private static final MessageHandlerConfig CONFIG = new MessageHandlerConfig(100, 1_000L, 1);

    private final String name;
    private final long processingMillis;

    public Office365MessageHandler(String name, long processingMillis) {
        this.name = name;
        this.processingMillis = processingMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MessageHandlerConfig getConfig() {
        return CONFIG;
    }

    @Override
    public boolean isMyMessage(Request request) {
        return name.equals(request.getJava().getHandler());
    }

    /**
     * A cancel is answered at once; any other request is worked on for the processing time.
     */
    @Override
    public Status processMessage(Request request, SharedResourcesProducer<Status> sharedResourcesProducer) {
        if (request.getJava().getAction() != PrimaryProtocolExtender.Command.CANCEL.getCode()) {
            ThreadUtils.sleep(processingMillis);
        }
        return ProtobufUtils.prepareStatus(request, Status.State.COMPLETED);
    }

    @Override
    public Status getMessageProcessStatus(Request request, SharedResourcesProducer<Status> sharedResourcesProducer) {
        return ProtobufUtils.prepareStatus(request, Status.State.IN_PROGRESS);
    }

    @Override
    public String requestMessageToString(Request request) {
        return ProtobufUtils.requestToString(request);
    }

    @Override
    public String responseMessageToString(Status status) {
        return ProtobufUtils.statusToString(status);
    }

    @Override
    public boolean shutdown() {
        return true;
    }
}
