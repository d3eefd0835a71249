package net.zalnoren.gra.client;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.IResponse;
import net.zalnoren.RequestProperty;
import net.zalnoren.gra.RequestSigningException;
import net.zalnoren.common.http.HttpClientProxy;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;
import net.zalnoren.gra.request.ActivateCertificateRequest;
import net.zalnoren.gra.request.GetAccountRequest;
import net.zalnoren.gra.request.GetCaInfoRequest;
import net.zalnoren.gra.request.GetCertificateRequest;
import net.zalnoren.gra.request.GetCertificatesInfoRequest;
import net.zalnoren.gra.request.GetPendingCertificateRequest;
import net.zalnoren.gra.request.GetUserInfoRequest;
import net.zalnoren.gra.request.IssueCertificatesRequest;
import net.zalnoren.gra.request.RegisterCertificateRequest;
import net.zalnoren.gra.request.ReissueCertificateRequest;
import net.zalnoren.gra.request.ReissueX509CertificateRequest;
import net.zalnoren.gra.request.ValidateCertificateRequest;
import net.zalnoren.gra.response.GetAccountResponse;
import net.zalnoren.gra.response.GetCaInfoResponse;
import net.zalnoren.gra.response.GetCertificatesInfoResponse;
import net.zalnoren.gra.response.GetPendingCertificateResponse;
import net.zalnoren.gra.response.GetUserInfoResponse;
import net.zalnoren.gra.response.IssueCertificatesResponse;
import net.zalnoren.gra.util.GraUtils;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.Validate;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraConnectionClient
{
	private final static Logger LOGGER = LoggerFactory.getLogger(GraConnectionClient.class);

	private HttpClientProxy httpClientProxy;
	private int maxRetries = 0;
	private int retryInterval = 1000;
	private String graContextName;
	private String raUserAccount;

	/**
	 * Default no-args constructor.
	 */
	public GraConnectionClient()
	{
		this.setHttpClientProxy(new HttpClientProxy());
	}

	/**
	 * Constructor to initialize {@link HttpClientProxy} and the context name for relative URLs.
	 * 
	 * @param httpClientProxy
	 * @param graContextName
	 * @throws URIException
	 */
	public GraConnectionClient(HttpClientProxy httpClientProxy, String graContextName) throws URIException
	{
		this();
		this.setHttpClientProxy(httpClientProxy);
		this.setGraContextName(graContextName);
	}

	public HttpClientProxy getHttpClientProxy()
	{
		return httpClientProxy;
	}

	public void setHttpClientProxy(HttpClientProxy httpClientProxy)
	{
		this.httpClientProxy = httpClientProxy;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxPoll)
	{
		this.maxRetries = maxPoll;
	}

	public int getRetryInterval()
	{
		return retryInterval;
	}

	public void setRetryInterval(int pollInterval)
	{
		this.retryInterval = pollInterval;
	}

	public String getGraContextName()
	{
		return graContextName;
	}

	public void setGraContextName(String graContextName)
	{
		this.graContextName = graContextName;
	}

	public String getRaUserAccount()
	{
		return raUserAccount;
	}

	public void setRaUserAccount(String raUserAccount)
	{
		this.raUserAccount = raUserAccount;
	}

	// httpClient wrappings

	public int getConnectionTimeout()
	{
		return httpClientProxy.getConnectionTimeout();
	}

	public String getKeystoreFilename()
	{
		return httpClientProxy.getKeystoreFilename();
	}

	public String getKeystorePassphrase()
	{
		return httpClientProxy.getKeystorePassphrase();
	}

	public PrivateKey getPrivateKey() throws GeneralSecurityException, IOException
	{
		return httpClientProxy.getPrivateKey();
	}

	public String getProxyHost()
	{
		return httpClientProxy.getProxyHost();
	}

	public String getProxyPassword()
	{
		return httpClientProxy.getProxyPassword();
	}

	public int getProxyPort()
	{
		return httpClientProxy.getProxyPort();
	}

	public String getProxyUserName()
	{
		return httpClientProxy.getProxyUserName();
	}

	public int getSoTimeout()
	{
		return httpClientProxy.getSoTimeout();
	}

	public String getTrustStoreFilename()
	{
		return httpClientProxy.getTrustStoreFilename();
	}

	public String getTrustStorePassphrase()
	{
		return httpClientProxy.getTrustStorePassphrase();
	}

	public boolean isVerifyHostname()
	{
		return httpClientProxy.isVerifyHostname();
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		httpClientProxy.setConnectionTimeout(connectionTimeout);
	}

	public void setKeystoreFilename(String keystoreFilename) throws IOException
	{
		if (StringUtils.isNotBlank(keystoreFilename))
		{
			httpClientProxy.setKeystoreFilename(keystoreFilename);
		}
	}

	public void setKeystorePassphrase(String keystorePassphrase)
	{
		if (StringUtils.isNotBlank(keystorePassphrase))
		{
			httpClientProxy.setKeystorePassphrase(keystorePassphrase);
		}
	}

	public void setProxyHost(String proxyHost)
	{
		httpClientProxy.setProxyHost(proxyHost);
	}

	public void setProxyPassword(String proxyPassword)
	{
		httpClientProxy.setProxyPassword(proxyPassword);
	}

	public void setProxyPort(int proxyPort)
	{
		httpClientProxy.setProxyPort(proxyPort);
	}

	public void setProxyUserName(String proxyUserName)
	{
		httpClientProxy.setProxyUserName(proxyUserName);
	}

	public void setSoTimeout(int soTimeout)
	{
		httpClientProxy.setSoTimeout(soTimeout);
	}

	public void setTrustStoreFilename(String trustStoreFilename) throws IOException
	{
		if (StringUtils.isNotBlank(trustStoreFilename))
		{
			httpClientProxy.setTrustStoreFilename(trustStoreFilename);
		}
	}

	public void setTrustStorePassphrase(String trustStorePassphrase)
	{
		if (StringUtils.isNotBlank(trustStorePassphrase))
		{
			httpClientProxy.setTrustStorePassphrase(trustStorePassphrase);
		}
	}

	public void setUrl(String url) throws URIException
	{
		httpClientProxy.setUrl(url);
	}

	public void setVerifyHostname(boolean verifyHostname)
	{
		httpClientProxy.setVerifyHostname(verifyHostname);
	}

	public void stop()
	{
		if (this.httpClientProxy != null)
		{
			this.httpClientProxy.stop();
		}
	}

	// register-certificate wrappers

	public int registerCertificate(String edi, String certType, PrivateKey privateKey, X509Certificate certificate)
			throws GraServerRequestException, BadRequestException, NegativeAcknowledgementException,
			UserNotFoundException
	{
		//// create register-certificate request object
		RegisterCertificateRequest registerCertificateRequest = new RegisterCertificateRequest();
		registerCertificateRequest.setUserAccount(DotNetNaming.fromDotNetName(edi));
		registerCertificateRequest.setCertificate(certificate);
		registerCertificateRequest.setType(certType);
		registerCertificateRequest.setSignerAccount(edi);

		//// sign the request object
		try
		{
			GraUtils.sign(registerCertificateRequest, privateKey);
		}
		catch (Exception e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GRAConnectionClient.registerCertificate GraUtils.sign failed.", e);
			}
			throw new GraServerRequestException(e);
		}

		//// send request to server
		String url = this.getGraContextName() + "/register-certificate";

		registerCertificateRequest.validate();

		IResponse response = sendRequest(registerCertificateRequest, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() != 0)
			{
				throw new NegativeAcknowledgementException("Issue Certificate Response Code[" + response.getCode() + "] error.");
			}
			else
			{
				return response.getCode();
			}
		}
		else
		{
			throw new NegativeAcknowledgementException("Issue Certificate Response is null.");
		}
	}

	// issue-certificate wrappers
	/**
	 * Constructs an Issue Certificate Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 * 
	 * @param edi
	 * @param otp
	 * @param cipherCSR
	 * @param signatureCSR
	 * @return IssueCertificateResponse
	 * @throws GraServerRequestException
	 * @throws NegativeAcknowledgementException
	 * @throws BadRequestException
	 * @throws UserNotFoundException
	 */
	public IssueCertificatesResponse issueCertificateResponse(String edi, String otp,
			PKCS10CertificationRequest cipherCSR, PKCS10CertificationRequest signatureCSR)
			throws GraServerRequestException, NegativeAcknowledgementException, BadRequestException, UserNotFoundException
	{
		//// create issue-certificate request object
		IssueCertificatesRequest request = new IssueCertificatesRequest();
		request.setUserAccount(DotNetNaming.fromDotNetName(edi));
		request.setOtp(otp);
		request.setCipherCsr(cipherCSR);
		request.setSignatureCsr(signatureCSR);

		//// send request to server
		String url = this.getGraContextName() + "/issue-certificates";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0 || response.getCode() == 14
					|| response.getCode() == 16)
			{
				return (IssueCertificatesResponse) response;
			}
			else
			{
				throw new NegativeAcknowledgementException("Issue Certificate Response Code[" + response.getCode() + "] error.");
			}
		}

		throw new NegativeAcknowledgementException("Issue Certificate Response is null.");
	}

	/**
	 * Constructs a Get Pending Certificate Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public X509Certificate[] getPendingCertificate(String edi, String type, String trxID)
			throws GraServerRequestException, NegativeAcknowledgementException, CertificateNotFoundException, BadRequestException,
			UserNotFoundException
	{
		X509Certificate[] xcerts = null;

		//// create a new GetPendingCertificateRequest object
		GetPendingCertificateRequest request = new GetPendingCertificateRequest();
		request.setUserAccount(DotNetNaming.fromDotNetName(edi));
		request.setType(type);
		request.setTransactionID(trxID);

		//// send request to server
		String url = this.getGraContextName() + "/get-pending-certificate";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				xcerts = ((GetPendingCertificateResponse) response).getCertificateChain();
			}
			else if (response.getCode() == 16)
			{
				// warning code 16 yields no certificate chain
				return null;
			}
			else
			{
				throw new NegativeAcknowledgementException("Get Pending Certificate Response Code[" + response.getCode() + "] error.");
			}
		}
		else
		{
			throw new NegativeAcknowledgementException("Get Pending Certificate Response is null.");
		}
		return xcerts;
	}

	/**
	 * Constructs a Get User Info Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public GetUserInfoResponse getUserInfoResponse(String edi) throws GraServerRequestException, BadRequestException,
			NegativeAcknowledgementException, UserNotFoundException
	{
		//// create a new GetUserInfoRequest object
		GetUserInfoRequest request = new GetUserInfoRequest();
		request.setUserAccount(edi);

		//// send request to server
		String url = this.getGraContextName() + "/get-user-info";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				return (GetUserInfoResponse) response;
			}
			else
			{
				throw new NegativeAcknowledgementException("Get UserInfo Response Code[" + response.getCode() + "] error.");
			}
		}

		throw new NegativeAcknowledgementException("Get UserInfo Response is null.");
	}

	public boolean activateCertificate(String edi, String signerAccount, String issuerDN, BigInteger serialNo, String type,
			PrivateKey privateKey) throws GraServerRequestException, BadRequestException, NegativeAcknowledgementException,
			RequestSigningException

	{
		boolean status = false;
		//// create a new ActivateCertificateRequest object
		ActivateCertificateRequest request = new ActivateCertificateRequest();
		request.setUserAccount(DotNetNaming.fromDotNetName(edi));
		request.setSignerAccount(DotNetNaming.fromDotNetName(signerAccount));
		request.setIssuerDN(issuerDN);
		request.setSerialNumber(serialNo);
		request.setType(type);

		//// sign
		GraUtils.sign(request, privateKey);

		//// send request to server
		String url = this.getGraContextName() + "/activate-certificate";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				status = true;
			}
			else
			{
				throw new NegativeAcknowledgementException("Activate Certificate Response Code[" + response.getCode() + "] error.");
			}
		}
		else
		{
			throw new NegativeAcknowledgementException("ActivateCertificate Response is null.");
		}
		return status;
	}

	public void validateCertificate(X509Certificate certificate) throws BadRequestException, NegativeAcknowledgementException,
			CertificateException, CommunicationException, GraServerRequestException
	{
		//// create validate-certificate request object
		ValidateCertificateRequest request = new ValidateCertificateRequest();
		request.setCertificate(certificate);
		request.setUserAccount(this.raUserAccount);

		//// send request to server
		String url = this.getGraContextName() + "/validate-certificate";

		request.validate();

		IResponse response = sendRequestWithoutChecking(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				return;
			}
			else if (response.getCode() == 1)
			{
				throw new BadRequestException(response.getMessage());
			}
			else if (response.getCode() == 3)
			{
				throw new CertificateException(response.getMessage());
			}
			else if (response.getCode() == 9)
			{
				throw new CommunicationException(response.getMessage());
			}
			else
			{
				throw new NegativeAcknowledgementException(response.getMessage());
			}
		}
		else
		{
			throw new NegativeAcknowledgementException("Validate Certificate Response is null.");
		}
	}

	/**
	 * Constructs a Get Account Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public GetAccountResponse getAccountResponse(String issuerDN, String serialNo) throws BadRequestException,
			GraServerRequestException, CertificateNotFoundException, NegativeAcknowledgementException, UserNotFoundException
	{
		//// create a new GetAccountRequest object
		GetAccountRequest request = new GetAccountRequest();
		request.setIssuerDN(issuerDN);
		request.setSerialNumber(new BigInteger(serialNo));

		//// send request to server
		String url = this.getGraContextName() + "/get-account";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0 || response.getCode() == 103)
			{
				return (GetAccountResponse) response;
			}
			else
			{
				throw new NegativeAcknowledgementException("Get Account Response Code[" + response.getCode() + "] error.");
			}
		}

		throw new NegativeAcknowledgementException("Get Account Response is null.");
	}

	/**
	 * Constructs a Get CAInfo Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public GetCaInfoResponse getCAInfoResponse(String issuerDN) throws GraServerRequestException, BadRequestException,
			NegativeAcknowledgementException, CaNotFoundException
	{
		//// create a new GetCAInfoRequest object
		GetCaInfoRequest request = new GetCaInfoRequest();
		request.setIssuerDN(issuerDN);

		//// send request to server
		String url = this.getGraContextName() + "/get-ca-info";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				return (GetCaInfoResponse) response;
			}
			else
			{
				throw new NegativeAcknowledgementException("Get CAInfo Response Code[" + response.getCode() + "] error.");
			}
		}

		throw new NegativeAcknowledgementException("Get CAInfo Response is null.");
	}

	/**
	 * Constructs a Get Certificate Info Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public GetCertificatesInfoResponse getCertificatesInfoResponse(String edi) throws GraServerRequestException,
			BadRequestException, CertificateNotFoundException, NegativeAcknowledgementException, UserNotFoundException
	{
		//// create a new GetCertificateInfoRequest object
		GetCertificatesInfoRequest request = new GetCertificatesInfoRequest();
		request.setUserAccount(edi);

		//// send request to server
		String url = this.getGraContextName() + "/get-certificates-info";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0)
			{
				return (GetCertificatesInfoResponse) response;
			}
			else
			{
				throw new NegativeAcknowledgementException("Get Certificate Info Response Code[" + response.getCode() + "] error.");
			}
		}

		throw new NegativeAcknowledgementException("Get Certificate Info Response is null.");
	}

	/**
	 * Constructs a Get Certificate Request message and sends it to the GRA Server as an HTTP GET query, then
	 * processes the response.
	 */
	public byte[] getCertificateResponse(String edi, String type, String returnType) throws BadRequestException,
			CertificateNotFoundException, GraServerRequestException, IOException, NegativeAcknowledgementException
	{
		//// create a new GetCertificateRequest object
		GetCertificateRequest request = new GetCertificateRequest();
		request.setUserAccount(new RequestProperty(DotNetNaming.fromDotNetName(edi)));
		request.setType(new RequestProperty(type));
		request.setReturn(new RequestProperty(returnType));
		request.setIncludesExpired(false);

		//// send request to server
		String url = "/" + this.getGraContextName() + "/get-certificate";

		request.validate();

		HttpMethod method = getCertificateResponse(request, url);

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("GRAConnectionClient.getCertificateResponse response is {}.", String.valueOf(method.getStatusCode()));
		}

		try
		{
			//// handle the response
			if (method.getStatusCode() == 200)
			{
				// return the response body for further processing by the caller.
				return method.getResponseBody();
			}
			else if (method.getStatusCode() == 400)
			{
				throw new BadRequestException("Request parameters were syntactically incorrect.");
			}
			else if (method.getStatusCode() == 404)
			{
				throw new CertificateNotFoundException("No certificate found for the specified parameters.");
			}
			else if (method.getStatusCode() == 500)
			{
				throw new NegativeAcknowledgementException("Unexpected internal error.");
			}
			else if (method.getStatusCode() == 500)
			{
				throw new NegativeAcknowledgementException("Unexpected server error.");
			}
			else
			{
				throw new NegativeAcknowledgementException("Get Certificate Response Code[" + method.getStatusCode() + "] error.");
			}
		}
		finally
		{
			method.releaseConnection();
		}
	}

	/**
	 * Constructs a Re-issue Certificate Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public IResponse reissueCertificateResponse(String edi, String type, PKCS10CertificationRequest csr, PrivateKey privateKey)
			throws GraServerRequestException, NegativeAcknowledgementException, BadRequestException, UserNotFoundException
	{
		ReissueCertificateRequest request = new ReissueX509CertificateRequest();
		request.setCsr(csr);
		request.setUserAccount(DotNetNaming.fromDotNetName(edi));
		request.setType(type);
		request.setSignerAccount(DotNetNaming.fromDotNetName(edi));

		try
		{
			GraUtils.sign(request, privateKey);
		}
		catch (Exception e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GRAConnectionClient.reissueCertificateResponse GraUtils.sign failed.", e);
			}
			throw new GraServerRequestException(e);
		}

		return sendReissueRequest(request);
	}

	/**
	 * Sends the specified Re-issue Certificate Request to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public IResponse sendReissueRequest(ReissueCertificateRequest request)
			throws BadRequestException, GraServerRequestException, NegativeAcknowledgementException, UserNotFoundException,
			CaNotFoundException
	{
		//// send request to server
		String url = this.getGraContextName() + "/reissue-certificate";

		request.validate();

		IResponse response = sendRequest(request, url);

		//// handle the response
		if (response != null)
		{
			if (response.getCode() == 0 || response.getCode() == 14
					|| response.getCode() == 16)
			{
				return response;
			}
			else
			{
				throw new NegativeAcknowledgementException(
						"Reissue Certificate Response Code[" + response.getCode() + "] error: " + response.getMessage());
			}
		}

		throw new NegativeAcknowledgementException("Reissue Certificate Response is null.");
	}

	/**
	 * Constructs a Re-issue Certificate Request message and sends it to the GRA Server using
	 * {@link #sendRequest(IRequest, String)}, then processes the response.
	 */
	public IResponse reissueCertificateResponse(String edi, String type, PKCS10CertificationRequest csr, PrivateKey privateKey,
			String compAcct) throws GraServerRequestException, BadRequestException, RequestSigningException,
			NegativeAcknowledgementException, UserNotFoundException
	{
		ReissueCertificateRequest request = new ReissueX509CertificateRequest();
		request.setCsr(csr);
		request.setUserAccount(DotNetNaming.fromDotNetName(edi));
		request.setType(type);
		request.setSignerAccount(compAcct);

		GraUtils.sign(request, privateKey);

		return sendReissueRequest(request);
	}

	// common methods

	/**
	 * Sends the specified {@link IRequest} to the GRA Server and reads the response into an {@link IResponse}. Also
	 * checks the Server's {@link IResponse#getCode()} using {@link #checkResponseCode(IResponse)}.
	 * 
	 * @param request
	 * @param requestPath
	 * @return {@link IResponse}
	 * @throws GraServerRequestException
	 * @throws BadRequestException
	 * @throws NegativeAcknowledgementException
	 * @throws UserNotFoundException
	 * @throws CaNotFoundException
	 */
	public IResponse sendRequest(IRequest request, String requestPath)
			throws GraServerRequestException, BadRequestException, NegativeAcknowledgementException, UserNotFoundException,
			CaNotFoundException
	{
		//// send request and get response
		IResponse response = sendRequestWithoutChecking(request, requestPath);

		//// check the response code
		return checkResponseCode(response);
	}

	/**
	 * Sends the specified {@link IRequest} to the GRA Server and reads the response into an {@link IResponse}.
	 * 
	 * @param request
	 * @param requestPath
	 * @return {@link IResponse}
	 * @throws GraServerRequestException
	 */
	public IResponse sendRequestWithoutChecking(IRequest request, String requestPath) throws GraServerRequestException
	{
		Validate.notNull(this.httpClientProxy, "HttpClientProxy was not provided.");
		Validate.isTrue(StringUtils.isNotBlank(graContextName), "GRA Context Name was not provided.");

		//// send request and get response
		IResponse response = sendRequestInternal(request, requestPath);

		// retry while no response was read
		if (response == null)
		{
			for (int counter = 0; response == null && counter < this.maxRetries; counter++)
			{
				try
				{
					Thread.sleep(retryInterval);
					LOGGER.info("GRAConnectionClient.sendRequest response is null. Resend request to server...");
					response = sendRequestInternal(request, requestPath);
				}
				catch (InterruptedException ie)
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("GRAConnectionClient.sendRequest failed.", ie);
					}
				}
			}
		}

		return response;
	}

	/**
	 * Checks the {@link IResponse#getCode()} value and throws an exception for error codes. Code 0 and the warning
	 * codes 14, 16, 103 and 107 pass, and the {@link IResponse} is returned.
	 * 
	 * @param response
	 * @return {@link IResponse}
	 * @throws NegativeAcknowledgementException
	 * @throws CaNotFoundException
	 * @throws CertificateNotFoundException
	 * @throws BadRequestException
	 * @throws UserNotFoundException
	 */
	protected IResponse checkResponseCode(IResponse response) throws NegativeAcknowledgementException, CaNotFoundException,
			CertificateNotFoundException, BadRequestException, UserNotFoundException
	{
		if (response == null)
		{
			throw new NegativeAcknowledgementException("Register Certificate Response Code is null.");
		}

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("GRAConnectionClient.registerCertificate response is {}.", String.valueOf(response.getCode()));
		}

		switch (response.getCode())
		{
		case 0:
		case 14:
		case 16:
		case 103:
		case 107:
			// do nothing
			break;
		case 1:
			throw new BadRequestException(response.getMessage());
		case 2:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 3:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 4:
			throw new UserNotFoundException(response.getMessage());
		case 5:
			throw new CaNotFoundException(response.getMessage());
		case 8:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 9:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 15:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 17:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 18:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 101:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 102:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 104:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 105:
			throw new CertificateNotFoundException(response.getMessage());
		case 106:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 108:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 109:
			throw new NegativeAcknowledgementException(response.getMessage());
		case 110:
			throw new NegativeAcknowledgementException(response.getMessage());
		default:
			throw new NegativeAcknowledgementException("Request returned with response code [" + response.getCode() + "] error.");
		}

		return response;
	}

	// utility methods

	/**
	 * Helper to {@link #sendRequestWithoutChecking(IRequest, String)} that posts the request synchronized.
	 * 
	 * @param request
	 * @param requestPath
	 * @return the parsed {@link IResponse}
	 * @throws GraServerRequestException
	 */
	private synchronized IResponse sendRequestInternal(IRequest request, String requestPath) throws GraServerRequestException
	{
		IResponse response = null;

		/*
		 * Prefix the path with '/' if it is missing.
		 */
		if (!requestPath.startsWith("/"))
		{
			requestPath = "/" + requestPath;
		}
		PostMethod method = new PostMethod(requestPath);

		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Request:" + request.toString() + " to path [" + requestPath + "]");
			}

			// send request and get response
			method.setRequestEntity(new StringRequestEntity(GraUtils.toXMLNoCache(request)));
			httpClientProxy.executeMethod(method);

			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Request '{}' returned with HTTP response code: {}", requestPath,
						String.valueOf(method.getStatusCode()));
			}
			if (method.getStatusCode() != 200)
			{
				StringBuffer msg = new StringBuffer("Server responded with HTTP response code: ");
				msg.append(method.getStatusCode()).append(". ");
				msg.append("Request URI: ").append(method.getURI().toString());
				throw new GraServerRequestException(msg.toString());
			}
			InputStream is = null;
			try
			{
				is = method.getResponseBodyAsStream();
				response = (IResponse) GraUtils.fromXMLNoCache(is);
			}
			finally
			{
				if (is != null)
				{
					is.close();
				}
			}
		}
		catch (GraServerRequestException ex)
		{
			// catch and rethrow since this will be thrown in the try
			throw ex;
		}
		catch (Exception ex)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GRAConnectionClient.sendRequest post failed.", ex);
			}
			Throwable cause = ex;
			if (ex.getCause() != null)
			{
				cause = ex.getCause();
			}
			throw new GraServerRequestException(cause);
		}
		finally
		{
			method.releaseConnection();
		}

		// log a message if the response is null
		if (response == null)
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GRAConnectionClient.sendRequest: Unable to read a response from the GRA server.");
			}

		return response;
	}

	/**
	 * Gets the certificate response back from GetCertificateRequest query to GRA web service
	 * 
	 * @param request
	 * @param urlStr
	 * @return the executed {@link HttpMethod}
	 * @throws GraServerRequestException
	 */
	private HttpMethod getCertificateResponse(IRequest request, String urlStr) throws GraServerRequestException
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			if (request instanceof GetCertificateRequest)
			{
				RequestProperty prop = ((GetCertificateRequest) request).getUserAccount();
				sb.append("?userAccount=" + URLEncoder.encode(prop.getValue()));
				prop = ((GetCertificateRequest) request).getType();
				sb.append("&type=" + URLEncoder.encode(prop.getValue()));
				prop = ((GetCertificateRequest) request).getReturn();
				sb.append("&return=" + URLEncoder.encode(prop.getValue()));
				boolean isIncludesExp = ((GetCertificateRequest) request).isIncludesExpired();
				sb.append("&includesExpired=" + URLEncoder.encode(isIncludesExp + ""));
			}

			urlStr = urlStr + sb.toString();
			urlStr = httpClientProxy.getUrl(urlStr);

			HttpMethod method = new GetMethod(urlStr);

			// and get the response
			httpClientProxy.executeMethod(method);
			return method;
		}
		catch (Exception ex)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GRAConnectionClient.getCertificateResponse(): query failed.", ex);
			}
			Throwable cause = ex;
			if (ex.getCause() != null)
			{
				cause = ex.getCause();
			}
			throw new GraServerRequestException(cause);
		}
	}

}
