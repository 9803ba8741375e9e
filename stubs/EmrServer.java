// Stand-in for the Amazon EMR service API used here because no EMR cluster can be reached from
// this machine. It answers the calls EmrLoader makes (ListClusters, DescribeCluster,
// AddJobFlowSteps, DescribeStep) over the SDK's JSON protocol for one always-WAITING cluster. Steps
// are only recorded, not run: each is reported COMPLETED at once, or FAILED when its name, main
// class or an argument contains the --fail-marker text.
//
// Usage: emr-server [--port 9010] [--cluster-id j-LOCAL] [--tag KEY=VALUE]... [--fail-marker TEXT]

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EmrServer {
  static final ObjectMapper mapper = new ObjectMapper();
  static final String contentType = "application/x-amz-json-1.1";

  String clusterId = "j-LOCAL";
  Map<String, String> tags = new LinkedHashMap<>();
  String failMarker = null;
  double createdAt = System.currentTimeMillis() / 1000.0;
  // Step id to its DescribeStep answer, in the order the steps were added.
  Map<String, ObjectNode> steps = new LinkedHashMap<>();
  int stepCount = 0;

  static class ServiceError extends Exception {
    String type;

    ServiceError(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  public static void main(String[] args) throws IOException {
    EmrServer emr = new EmrServer();
    int port = 9010;
    for (int i = 0; i < args.length; i++) {
      String value = i + 1 < args.length ? args[i + 1] : null;
      if (value == null) throw new IllegalArgumentException("Missing value for " + args[i]);
      if (args[i].equals("--port")) port = Integer.parseInt(value);
      else if (args[i].equals("--cluster-id")) emr.clusterId = value;
      else if (args[i].equals("--fail-marker")) emr.failMarker = value;
      else if (args[i].equals("--tag") && value.indexOf('=') > 0)
        emr.tags.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
      else throw new IllegalArgumentException("Unknown option " + args[i] + " " + value);
      i++;
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", emr::handle);
    server.start();
    System.out.println("EMR stand-in on 127.0.0.1:" + port + " cluster " + emr.clusterId + " tags " + emr.tags
      + (emr.failMarker == null ? "" : " fail-marker " + emr.failMarker));
  }

  void handle(HttpExchange ex) throws IOException {
    String requestId = UUID.randomUUID().toString();
    int status = 200;
    JsonNode answer;
    String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
    try {
      // No request signature is checked here: any POST with the right X-Amz-Target is answered,
      // whereas EMR rejects unsigned or wrongly signed requests.
      if (!ex.getRequestMethod().equals("POST") || target == null || !target.startsWith("ElasticMapReduce."))
        throw new ServiceError("UnknownOperationException", "Expected a POST with X-Amz-Target ElasticMapReduce.<Operation>");
      byte[] body = ex.getRequestBody().readAllBytes();
      JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
      synchronized (this) {
        answer = call(target.substring("ElasticMapReduce.".length()), request);
      }
    } catch (ServiceError e) {
      status = 400;
      answer = mapper.createObjectNode().put("__type", e.type).put("Message", e.getMessage());
    } catch (Exception e) {
      status = 500;
      answer = mapper.createObjectNode().put("__type", "InternalServerError").put("Message", String.valueOf(e));
    }
    System.out.println(target + " -> " + status);
    byte[] out = mapper.writeValueAsBytes(answer);
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  JsonNode call(String operation, JsonNode request) throws ServiceError {
    switch (operation) {
      case "ListClusters": return listClusters();
      case "DescribeCluster": return describeCluster(request);
      case "AddJobFlowSteps": return addJobFlowSteps(request);
      case "DescribeStep": return describeStep(request);
      default: throw new ServiceError("UnknownOperationException", "Operation " + operation + " is not supported here");
    }
  }

  ObjectNode clusterStatus() {
    ObjectNode status = mapper.createObjectNode().put("State", "WAITING");
    status.putObject("StateChangeReason").put("Message", "Cluster ready to run steps.");
    status.putObject("Timeline").put("CreationDateTime", createdAt).put("ReadyDateTime", createdAt);
    return status;
  }

  /**
   * The request is not read, so filters such as ClusterStates and paging by Marker are ignored and
   * the one cluster always comes back; EMR's ListClusters filters by state and pages its results.
   */
  JsonNode listClusters() {
    ObjectNode result = mapper.createObjectNode();
    ObjectNode cluster = result.putArray("Clusters").addObject();
    cluster.put("Id", clusterId).put("Name", "local").put("NormalizedInstanceHours", 0);
    cluster.set("Status", clusterStatus());
    return result;
  }

  void checkCluster(JsonNode request, String field) throws ServiceError {
    String id = request.path(field).asText(null);
    if (id == null) throw new ServiceError("ValidationException", field + " is required");
    if (!id.equals(clusterId)) throw new ServiceError("InvalidRequestException", "Cluster id '" + id + "' is not valid.");
  }

  JsonNode describeCluster(JsonNode request) throws ServiceError {
    checkCluster(request, "ClusterId");
    ObjectNode result = mapper.createObjectNode();
    ObjectNode cluster = result.putObject("Cluster");
    cluster.put("Id", clusterId).put("Name", "local").put("NormalizedInstanceHours", 0);
    cluster.set("Status", clusterStatus());
    ArrayNode tagList = cluster.putArray("Tags");
    for (Map.Entry<String, String> tag : tags.entrySet())
      tagList.addObject().put("Key", tag.getKey()).put("Value", tag.getValue());
    return result;
  }

  JsonNode addJobFlowSteps(JsonNode request) throws ServiceError {
    checkCluster(request, "JobFlowId");
    JsonNode stepConfigs = request.path("Steps");
    if (!stepConfigs.isArray() || stepConfigs.size() == 0) throw new ServiceError("ValidationException", "Steps is required");
    ObjectNode result = mapper.createObjectNode();
    ArrayNode ids = result.putArray("StepIds");
    double now = System.currentTimeMillis() / 1000.0;
    for (JsonNode config : stepConfigs) {
      JsonNode jarStep = config.path("HadoopJarStep");
      if (config.path("Name").asText("").isEmpty() || jarStep.path("Jar").asText("").isEmpty())
        throw new ServiceError("ValidationException", "A step needs a Name and a HadoopJarStep.Jar");
      String id = String.format("s-LOCAL%06d", ++stepCount);
      boolean failed = failMarker != null && (config.path("Name").asText().contains(failMarker)
        || jarStep.path("MainClass").asText("").contains(failMarker) || jarStep.path("Args").toString().contains(failMarker));

      ObjectNode step = mapper.createObjectNode();
      step.put("Id", id).put("Name", config.path("Name").asText())
        .put("ActionOnFailure", config.path("ActionOnFailure").asText("TERMINATE_CLUSTER"));
      ObjectNode stepConfig = step.putObject("Config");
      stepConfig.put("Jar", jarStep.path("Jar").asText());
      if (jarStep.has("MainClass")) stepConfig.put("MainClass", jarStep.path("MainClass").asText());
      stepConfig.set("Args", jarStep.has("Args") ? jarStep.get("Args") : mapper.createArrayNode());
      // Properties is always left empty, so any Properties given in HadoopJarStep are dropped,
      // unlike EMR, which returns them in the step's Config.
      stepConfig.putObject("Properties");
      ObjectNode status = step.putObject("Status").put("State", failed ? "FAILED" : "COMPLETED");
      status.putObject("StateChangeReason");
      if (failed)
        status.putObject("FailureDetails").put("Reason", "Step matched the fail marker " + failMarker)
          .put("Message", "The step was set to fail by the EMR stand-in.");
      status.putObject("Timeline").put("CreationDateTime", now).put("StartDateTime", now).put("EndDateTime", now);
      steps.put(id, step);
      ids.add(id);
    }
    return result;
  }

  JsonNode describeStep(JsonNode request) throws ServiceError {
    checkCluster(request, "ClusterId");
    String id = request.path("StepId").asText(null);
    ObjectNode step = id == null ? null : steps.get(id);
    if (step == null) throw new ServiceError("InvalidRequestException", "Step id '" + id + "' is not valid.");
    ObjectNode result = mapper.createObjectNode();
    result.set("Step", step);
    return result;
  }
}
