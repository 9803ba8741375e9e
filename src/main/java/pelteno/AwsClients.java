/*
 * Builds S3 and EMR clients whose region, credentials and optional endpoint come from the
 * destination server settings. Both getters pass their SDK builder through configure, which reads
 * the settings store on every call, so each client reflects the settings current when it is built.
 */
package pelteno;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * S3 and EMR clients built from the destination settings (OUTPUT_SECTION/SERVER_GROUP):
 * "region", "access_key" and "secret_key" (without them the SDK's default credentials are used),
 * and "endpoint" (S3, path-style access) or "emr_endpoint" (EMR) to reach another service host.
 */
public class AwsClients {

	public static AmazonS3 getS3Client() {
		// Path-style access puts the bucket in the URL path rather than the host name.
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true);
		return configure(builder, "endpoint").build();
	}

	public static AmazonElasticMapReduce getEmrClient() {
		return configure(AmazonElasticMapReduceClientBuilder.standard(), "emr_endpoint").build();
	}

	static <B extends AwsClientBuilder<B, ?>> B configure(B builder, String endpointKey) {
		ConfigGroup config = Settings.getConfig();
		String region = config.getValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, "region", "us-east-1");
		String endpoint = config.getValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, endpointKey);
		String accessKey = config.getValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, "access_key");
		String secretKey = config.getValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, "secret_key");
		// An unset access_key reads as "", which selects the SDK default credential chain;
		// secret_key is then not used.
		builder.withCredentials(accessKey.length() == 0 ? DefaultAWSCredentialsProviderChain.getInstance()
				: new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
		// The SDK builder takes a region or an endpoint configuration, not both; with an endpoint
		// the region only goes into it.
		if (endpoint.length() == 0)
			return builder.withRegion(region);
		return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
	}
}
