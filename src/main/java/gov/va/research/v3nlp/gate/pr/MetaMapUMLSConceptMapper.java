package gov.va.research.v3nlp.gate.pr;

import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;

import gov.va.research.v3nlp.metamap.MetaMapAdapterParameterizedRESTImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/** Annotates input text with UMLS CUI codes using MetaMap */
@CreoleResource(name = "v3NLP MetaMap UMLS Concept Mapper", comment = "Prerequisite: Annotations of the type specified by <code>phraseAnnotationType</code>")
public class MetaMapUMLSConceptMapper extends AbstractMetaMapUMLSConceptMapper {

  private static final long serialVersionUID = 1275023866992533222L;

  // Config params
  private Boolean termProcessing;
  private List<String> semanticTypes;
  private List<String> semanticGroups;

  @Override
  protected synchronized void runtimeInit() throws IOException, URISyntaxException,
      InterruptedException, Exception {
    // A new adapter is built on every runtimeInit, replacing the previous one. Parameter values
    // are read at this point, so later setter calls take effect only on the next runtimeInit.
    metamapAdapter = new MetaMapAdapterParameterizedRESTImpl();
    // Optional parameters are passed as they stand, so termProcessing, semanticTypes and
    // semanticGroups may be null when unset.
    metamapAdapter.init(metamapCommandURL,
        termProcessing,
        semanticTypes,
        semanticGroups);
    // The superclass step runs last, so it already sees the newly configured adapter.
    super.runtimeInit();
  }

  /**
   * True if MetaMap should treat each input as a single phrase. See -z option in MetaMap docs.
   * 
   * @return True if MetaMap should treat each input as a single phrase.
   */
  public Boolean getTermProcessing() {
    return termProcessing;
  }

  /**
   * True if MetaMap should treat each input as a single phrase. See -z option in MetaMap docs.
   * 
   * @param termProcessing True if MetaMap should treat each input as a single phrase.
   */
  @Optional
  @RunTime
  @CreoleParameter(comment = "Tells MetaMap to treat each input as a single phrase (-z option).")
  public void setTermProcessing(Boolean termProcessing) {
    this.termProcessing = termProcessing;
  }

  /**
   * MetaMap config param. Tells MetaMap to restrict output to those concepts with semantic type
   * abbreviations in the list defined here. See metamap docs for details.
   * 
   * @return A list of UMLS semantic type abbreviations.
   */
  public List<String> getSemanticTypes() {
    return semanticTypes;
  }

  /**
   * MetaMap config param. Tells MetaMap to restrict output to those concepts with semantic type
   * abbreviations in the list defined here. See metamap docs for details.
   * 
   * @param semanticTypes A list of UMLS semantic type abbreviations.
   */
  @Optional
  @RunTime
  @CreoleParameter(
      comment = "Tells MetaMap to restrict output to those concepts with semantic type abbreviations in the list (-J option).")
  public void setSemanticTypes(List<String> semanticTypes) {
    this.semanticTypes = semanticTypes;
  }

  /**
   * MetaMap config param. Tells MetaMap to restrict output to those concepts with semantic types
   * belonging to the semantic groups in the list. See metamap docs for details.
   * 
   * @return List<String> of semantic groups.
   */
  public List<String> getSemanticGroups() {
    return semanticGroups;
  }

  /**
   * MetaMap config param. Restrict output to those concepts with semantic types belonging to the
   * semantic groups in the list. See metamap docs for details.
   * 
   * @param semanticGroups List of semantic groups
   */
  @Optional
  @RunTime
  @CreoleParameter(
      comment = "Restrict output to those concepts with semantic types belonging to the semantic groups in the list.")
  public void setSemanticGroups(List<String> semanticGroups) {
    this.semanticGroups = semanticGroups;
  }

}
