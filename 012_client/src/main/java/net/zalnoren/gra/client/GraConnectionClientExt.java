package net.zalnoren.gra.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.zalnoren.BadRequestException;
import net.zalnoren.IResponse;
import net.zalnoren.common.http.HttpClientProxy;
import net.zalnoren.common.utils.DotNetNaming;
import net.zalnoren.gra.request.RegisterCertificateRequest;
import net.zalnoren.gra.util.GraUtils;

import org.apache.commons.httpclient.URIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraConnectionClientExt extends GraConnectionClient {
    private static final  Logger LOGGER = LoggerFactory.getLogger(GraConnectionClientExt.class);

    public GraConnectionClientExt(){
        super();
        super.setHttpClientProxy(new HttpClientProxy());
    }

    public GraConnectionClientExt(HttpClientProxy httpClientProxy, String graContextName) throws URIException{
        this();
        super.setHttpClientProxy(httpClientProxy);
        super.setGraContextName(graContextName);
    }

    /**
     * Registers (issues) a certificate with the provided parameters.
     *
     * @param signer    the GRA user alias that is used to sign the request.
     * @param edi       the EDI that is used to register the certificate.
     * @param certType  the certificate type that defines the sponsor healthcare organization.
     * @param signerKey the private key used to sign the request.
     * @param cert the X509Certificate to be issued by GRA.
     * @return the response code of the request, 0 on success.
     * @throws GraServerRequestException        if signing the request failed
     * @throws BadRequestException              if the request parameters were not valid
     * @throws NegativeAcknowledgementException if the response is missing or has a non-zero code
     */
    public int registerCertificate(String signer, String edi,
                                                 String certType,
                                                 PrivateKey signerKey, X509Certificate cert)
            throws GraServerRequestException, BadRequestException,
            NegativeAcknowledgementException, UserNotFoundException {
        RegisterCertificateRequest req = new RegisterCertificateRequest();
        req.setUserAccount(DotNetNaming.fromDotNetName(edi));
        req.setCertificate(cert);
        req.setType(certType);
        req.setSignerAccount(signer);
        try {
            GraUtils.sign(req, signerKey);
        } catch (Exception e) {
            throw new GraServerRequestException("Failed to sign the registerCertificateRequest", e);
        }

        String url = this.getGraContextName() + "/register-certificate";

        req.validate();

        IResponse response = sendRequest(req, url);

        if (response != null) {
            if (response.getCode() != 0)
                throw new NegativeAcknowledgementException("Issue Certificate Response Code[" + response.getCode() + "] error.");
            return response.getCode();
        }
        throw new NegativeAcknowledgementException("Issue Certificate Response is null.");
    }
}
