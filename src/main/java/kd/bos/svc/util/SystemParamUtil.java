package kd.bos.svc.util;

import java.util.Optional;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * Reads a bill's parameters (the parameter form of the bill's entity).
 */
public class SystemParamUtil {

    public static Optional<Object> getBillParam(String entityTypeId, String key) {
        IParameterReaderService reader = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        // A missing key gives an empty Optional; if the reader returns no map for the entity, get
        // throws a NullPointerException.
        return Optional.ofNullable(reader.loadPublicParameterFromCache(entityTypeId).get(key));
    }
}
