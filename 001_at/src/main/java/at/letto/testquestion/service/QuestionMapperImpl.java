/*
 * Converts a question and everything hanging off it between transfer objects and database
 * entities, in both directions: the map overloads build entities from DTOs, and the mapDto
 * overloads build DTOs from entities. Each object method first asks the shared
 * CycleAvoidingMappingContext for a target already recorded for its source. If there is none, it
 * creates a new target, registers it, copies scalar fields and recurses into child objects and
 * lists. A question leads to sub-questions, answers, texts, files, images and dataset definitions,
 * and several children map their parent again, so registering first lets such back-references
 * reach the instance already being built. The caller's single context is passed down to every
 * nested call, so all of them see the same records.
 */
package at.letto.testquestion.service;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.dto.CycleAvoidingMappingContext;

import daten.database.Answer;
import daten.database.Image;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.QuestionComment;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Holds no fields; all state of a conversion lives in the context argument, so one instance can
 * serve separate conversions that each bring their own context.
 */
public class QuestionMapperImpl implements QuestionMapper {

    @Override
    public Question map(QuestionDTO q, CycleAvoidingMappingContext context) {
        // The context is consulted before the null check, so a null source is handed to it as
        // well; a null source yields null only when the context returns nothing for it.
        Question question = context.getMappedInstance( q, Question.class );
        if ( question != null ) {
            return question;
        }
        if ( q == null ) {
            return null;
        }

        question = new Question();
        // The empty Question is registered before any field is copied, so a nested call that
        // reaches this same DTO again (for example through a child's parent link) can get this
        // object from the context instead of building a second Question.
        context.storeMappedInstance( q, question );

        question.setRandomDataset( q.isRandomDataset() );
        question.setKonstanteMitProzent( q.isKonstanteMitProzent() );
        question.setPreCalc( q.isPreCalc() );
        question.setId( q.getId() );
        question.setMd5( q.getMd5() );
        question.setName( q.getName() );
        question.setPunkte( q.getPunkte() );
        question.setQuestionType( q.getQuestionType() );
        question.setIdUser( q.getIdUser() );
        // Dataset definitions go through the list helper, which also records the list itself in
        // the context; a null list stays null and an empty list becomes a new empty ArrayList.
        List<MoodleDatasetDefinition> list = datasetDefinitionDTOListToMoodleDatasetDefinitionList( q.getDatasetDefinitions(), context );
        question.setDatasetDefinitions( list );
        // First answers and sub-questions are mapped while this Question is already registered, so
        // their own parent mappings can resolve to it.
        question.setFirstAnswers( answerDTOListToAnswerList( q.getFirstAnswers(), context ) );
        question.setSubQuestions( subQuestionDTOListToSubQuestionList( q.getSubQuestions(), context ) );
        question.setAbzug( q.getAbzug() );
        question.setHidden( q.getHidden() );
        question.setTag( q.getTag() );
        question.setNoAutoCorrect( q.getNoAutoCorrect() );
        question.setSingle( q.getSingle() );
        question.setAnswerNumbering( q.getAnswerNumbering() );
        question.setUnitGradingType( q.getUnitGradingType() );
        question.setUnitPenalty( q.getUnitPenalty() );
        question.setShowUnits( q.getShowUnits() );
        question.setUnitsLeft( q.getUnitsLeft() );
        question.setSynchronize( q.getSynchronize() );
        question.setMaxima( q.getMaxima() );
        question.setResponseFormat( q.getResponseFormat() );
        question.setResponseFieldLines( q.getResponseFieldLines() );
        question.setAttachments( q.getAttachments() );
        question.setUsecase( q.getUsecase() );
        // The six rich-text fields each go through the MoodleText overload with the same context,
        // so a text object already recorded during this conversion is reused rather than mapped
        // again.
        question.setQuestionText( map( q.getQuestionText(), context ) );
        question.setGeneralFeedback( map( q.getGeneralFeedback(), context ) );
        question.setCorrectFeedback( map( q.getCorrectFeedback(), context ) );
        question.setPartiallyCorrectFeedback( map( q.getPartiallyCorrectFeedback(), context ) );
        question.setIncorrectFeedback( map( q.getIncorrectFeedback(), context ) );
        question.setGraderinfo( map( q.getGraderinfo(), context ) );
        question.setUnits( q.getUnits() );
        question.setPlugins( q.getPlugins() );
        question.setSendToParser( q.isSendToParser() );
        question.setStreng( q.isStreng() );
        question.setUseSymbolicMode( q.isUseSymbolicMode() );
        question.setShuffleAnswers( q.getShuffleAnswers() );
        question.setMaximaChanged( q.isMaximaChanged() );
        question.setQuestionInfo( q.getQuestionInfo() );
        question.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        question.setAbzugMax( q.getAbzugMax() );
        // The text list is mapped separately from the six single text fields; a MoodleTextDTO that
        // was already reached through one of them can be found in the context when the list
        // reaches it.
        List<MoodleText> list1 = moodleTextDTOListToMoodleTextList( q.getMoodleTexte(), context );
        question.setMoodleTexte( list1 );
        question.setLicenceKey( q.getLicenceKey() );
        // The comment goes through a protected helper that copies only id, message and icon; a
        // null comment gives null.
        question.setQuestionComment( questionCommentDTOToQuestionComment( q.getQuestionComment(), context ) );
        question.setPluginChanged( q.isPluginChanged() );
        // Hints are appended to the list the new Question already holds rather than set with a
        // setter. When that list is null the DTO hints are not copied at all, and when the DTO
        // hint list is null nothing is added. The elements come from the same list helper, so the
        // DTO hint list is recorded in the context too.
        if ( question.getHints() != null ) {
            List<MoodleText> list2 = moodleTextDTOListToMoodleTextList( q.getHints(), context );
            if ( list2 != null ) {
                question.getHints().addAll( list2 );
            }
        }

        return question;
    }

    @Override
    public SubQuestion map(SubQuestionDTO sq, CycleAvoidingMappingContext context) {
        // Lookup is keyed by the target class, so the same DTO can have its SubQuestion looked up
        // independently of other target types.
        SubQuestion subQuestion = context.getMappedInstance( sq, SubQuestion.class );
        if ( subQuestion != null ) {
            return subQuestion;
        }
        if ( sq == null ) {
            return null;
        }

        subQuestion = new SubQuestion();
        // Registered before answers and parent are mapped: mapping the parent can lead back to
        // this DTO through the parent's children, and that nested lookup can then return this
        // object instead of recursing again.
        context.storeMappedInstance( sq, subQuestion );

        subQuestion.setShuffleAnswers( sq.getShuffleAnswers() );
        subQuestion.setSchwierigkeit( sq.getSchwierigkeit() );
        subQuestion.setId( sq.getId() );
        subQuestion.setGrade( sq.getGrade() );
        subQuestion.setMode( sq.getMode() );
        subQuestion.setName( sq.getName() );
        // Each answer maps its own parent while this sub-question is already recorded, so those
        // links can resolve to this object.
        subQuestion.setAnswers( answerDTOListToAnswerList( sq.getAnswers(), context ) );
        subQuestion.setMaxima( sq.getMaxima() );
        // The overload used for the parent is chosen by the declared type of getParent.
        subQuestion.setParent( map( sq.getParent(), context ) );
        subQuestion.setPluginInfo( sq.getPluginInfo() );

        return subQuestion;
    }

    @Override
    public Answer map(AnswerDTO a, CycleAvoidingMappingContext context) {
        // Same lookup-then-register pattern as the other object methods, here keyed by
        // Answer.class.
        Answer answer = context.getMappedInstance( a, Answer.class );
        if ( answer != null ) {
            return answer;
        }
        if ( a == null ) {
            return null;
        }

        answer = new Answer();
        context.storeMappedInstance( a, answer );

        answer.setCheck( a.isCheck() );
        answer.setId( a.getId() );
        // The parent is mapped through whichever overload matches the declared type of getParent;
        // because this Answer is already registered, a parent whose mapping leads back to this
        // AnswerDTO receives this object.
        answer.setParent( map( a.getParent(), context ) );
        answer.setFraction( a.getFraction() );
        answer.setFormat( a.getFormat() );
        answer.setText( a.getText() );
        answer.setFeedback( a.getFeedback() );
        answer.setTolerance( a.getTolerance() );
        answer.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answer.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answer.setMaxima( a.getMaxima() );
        answer.setAnswer( a.getAnswer() );
        answer.setEinheit( a.getEinheit() );

        return answer;
    }

    @Override
    public MoodleText map(MoodleTextDTO t, CycleAvoidingMappingContext context) {
        MoodleText moodleText = context.getMappedInstance( t, MoodleText.class );
        if ( moodleText != null ) {
            return moodleText;
        }
        if ( t == null ) {
            return null;
        }

        moodleText = new MoodleText();
        context.storeMappedInstance( t, moodleText );

        moodleText.setText( t.getText() );
        moodleText.setId( t.getId() );
        // Files are mapped before the parent; each MoodleFile in turn maps its own parent and
        // image with the same context.
        moodleText.setFiles( moodleFileDTOListToMoodleFileList( t.getFiles(), context ) );
        moodleText.setFormat( t.getFormat() );
        // This text is already recorded, so a parent whose mapping walks back to this DTO reuses
        // it.
        moodleText.setParent( map( t.getParent(), context ) );
        moodleText.setQuestionText( t.getQuestionText() );

        return moodleText;
    }

    @Override
    public MoodleFile map(MoodleFileDTO f, CycleAvoidingMappingContext context) {
        // Files are looked up under MoodleFile.class; a null file with nothing recorded gives
        // null.
        MoodleFile moodleFile = context.getMappedInstance( f, MoodleFile.class );
        if ( moodleFile != null ) {
            return moodleFile;
        }
        if ( f == null ) {
            return null;
        }

        moodleFile = new MoodleFile();
        context.storeMappedInstance( f, moodleFile );

        moodleFile.setTagWidth( f.getTagWidth() );
        moodleFile.setTagHeight( f.getTagHeight() );
        moodleFile.setTagAlt( f.getTagAlt() );
        moodleFile.setTagTitle( f.getTagTitle() );
        moodleFile.setTagStyle( f.getTagStyle() );
        // The nested image goes through the ImageDTO overload; only this nested object carries
        // image data into the entity, since no flat image field of the DTO is read here.
        moodleFile.setImage( map( f.getImage(), context ) );
        moodleFile.setFilename( f.getFilename() );
        moodleFile.setParent( map( f.getParent(), context ) );
        moodleFile.setBreite( f.getBreite() );
        // The id is narrowed with an int cast before it is stored; values inside the int range
        // pass unchanged.
        moodleFile.setId( (int) f.getId() );

        return moodleFile;
    }

    @Override
    public MoodleDatasetDefinition map(DatasetDefinitionDTO ds, CycleAvoidingMappingContext context) {
        // Dataset definitions follow the same pattern; in this direction no parent link is set on
        // the entity.
        MoodleDatasetDefinition moodleDatasetDefinition = context.getMappedInstance( ds, MoodleDatasetDefinition.class );
        if ( moodleDatasetDefinition != null ) {
            return moodleDatasetDefinition;
        }
        if ( ds == null ) {
            return null;
        }

        moodleDatasetDefinition = new MoodleDatasetDefinition();
        context.storeMappedInstance( ds, moodleDatasetDefinition );

        // Items are passed straight to the setter without a copy step.
        moodleDatasetDefinition.setItems( ds.getItems() );
        // The item vector is copied into a new Vector, so later changes to the DTO's vector do not
        // show in the entity; when the DTO holds null the entity's value is left as it was after
        // construction.
        Vector<String> vector = ds.getDataset_items();
        if ( vector != null ) {
            moodleDatasetDefinition.setDataset_items( new Vector<String>( vector ) );
        }
        moodleDatasetDefinition.setStatus( ds.getStatus() );
        moodleDatasetDefinition.setName( ds.getName() );
        moodleDatasetDefinition.setType( ds.getType() );
        moodleDatasetDefinition.setDistribution( ds.getDistribution() );
        moodleDatasetDefinition.setMinimum( ds.getMinimum() );
        moodleDatasetDefinition.setMaximum( ds.getMaximum() );
        moodleDatasetDefinition.setDecimals( ds.getDecimals() );
        moodleDatasetDefinition.setItemcount( ds.getItemcount() );
        moodleDatasetDefinition.setZahlenbereich( ds.getZahlenbereich() );
        moodleDatasetDefinition.setZiffern( ds.getZiffern() );
        moodleDatasetDefinition.setEinheit( ds.getEinheit() );
        moodleDatasetDefinition.setId( ds.getId() );

        return moodleDatasetDefinition;
    }

    @Override
    public Image map(ImageDTO img, CycleAvoidingMappingContext context) {
        // Images are looked up under Image.class; only md5, owner id, content, extension and
        // script are copied.
        Image image = context.getMappedInstance( img, Image.class );
        if ( image != null ) {
            return image;
        }
        if ( img == null ) {
            return null;
        }

        image = new Image();
        context.storeMappedInstance( img, image );

        image.setMd5( img.getMd5() );
        image.setIdUser( img.getIdUser() );
        image.setInhalt( img.getInhalt() );
        image.setExtension( img.getExtension() );
        image.setJavascript( img.getJavascript() );

        return image;
    }

    @Override
    public QuestionDTO mapDto(Question q, CycleAvoidingMappingContext context) {
        // Entity-to-DTO results are looked up under DTO target classes, so they are kept apart
        // from the DTO-to-entity results recorded in the same context.
        QuestionDTO questionDTO = context.getMappedInstance( q, QuestionDTO.class );
        if ( questionDTO != null ) {
            return questionDTO;
        }
        if ( q == null ) {
            return null;
        }

        questionDTO = new QuestionDTO();
        // Registering before the children are mapped lets sub-questions, answers and texts whose
        // mapDto maps their parent back to this Question reach this DTO.
        context.storeMappedInstance( q, questionDTO );

        questionDTO.setMaxima( q.getMaxima() );
        questionDTO.setSendToParser( q.isSendToParser() );
        // The entity id is narrowed to int by a cast; values inside the int range are unchanged.
        questionDTO.setId( (int) q.getId() );
        questionDTO.setName( q.getName() );
        questionDTO.setPunkte( q.getPunkte() );
        questionDTO.setAbzug( q.getAbzug() );
        questionDTO.setAbzugMax( q.getAbzugMax() );
        questionDTO.setHidden( q.getHidden() );
        questionDTO.setTag( q.getTag() );
        questionDTO.setNoAutoCorrect( q.getNoAutoCorrect() );
        questionDTO.setUsecase( q.getUsecase() );
        questionDTO.setStreng( q.isStreng() );
        questionDTO.setRandomDataset( q.isRandomDataset() );
        questionDTO.setKonstanteMitProzent( q.isKonstanteMitProzent() );
        questionDTO.setSynchronize( q.getSynchronize() );
        questionDTO.setSingle( q.getSingle() );
        questionDTO.setShuffleAnswers( q.getShuffleAnswers() );
        questionDTO.setAnswerNumbering( q.getAnswerNumbering() );
        questionDTO.setUnitGradingType( q.getUnitGradingType() );
        questionDTO.setUnitPenalty( q.getUnitPenalty() );
        questionDTO.setShowUnits( q.getShowUnits() );
        questionDTO.setUnitsLeft( q.getUnitsLeft() );
        questionDTO.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        questionDTO.setMaximaAngabe( q.getMaximaAngabe() );
        questionDTO.setResponseFormat( q.getResponseFormat() );
        questionDTO.setResponseFieldLines( q.getResponseFieldLines() );
        questionDTO.setAttachments( q.getAttachments() );
        questionDTO.setQuestionType( q.getQuestionType() );
        questionDTO.setPlugins( q.getPlugins() );
        // Definitions, sub-questions and texts go through the entity-to-DTO list helpers, which
        // record each source list and keep null as null.
        List<DatasetDefinitionDTO> list = moodleDatasetDefinitionListToDatasetDefinitionDTOList( q.getDatasetDefinitions(), context );
        questionDTO.setDatasetDefinitions( list );
        questionDTO.setSubQuestions( subQuestionListToSubQuestionDTOList( q.getSubQuestions(), context ) );
        questionDTO.setMoodleTexte( moodleTextListToMoodleTextDTOList( q.getMoodleTexte(), context ) );
        questionDTO.setLicenceKey( q.getLicenceKey() );
        questionDTO.setIdUser( q.getIdUser() );
        // The comment helper copies only id, message and icon.
        questionDTO.setQuestionComment( questionCommentToQuestionCommentDTO( q.getQuestionComment(), context ) );
        questionDTO.setMd5( q.getMd5() );
        questionDTO.setUnits( q.getUnits() );
        questionDTO.setUseSymbolicMode( q.isUseSymbolicMode() );
        questionDTO.setQuestionInfo( q.getQuestionInfo() );
        questionDTO.setPreCalc( q.isPreCalc() );

        return questionDTO;
    }

    @Override
    public SubQuestionDTO mapDto(SubQuestion sq, CycleAvoidingMappingContext context) {
        // Same pattern in the DTO direction, keyed by SubQuestionDTO.class.
        SubQuestionDTO subQuestionDTO = context.getMappedInstance( sq, SubQuestionDTO.class );
        if ( subQuestionDTO != null ) {
            return subQuestionDTO;
        }
        if ( sq == null ) {
            return null;
        }

        subQuestionDTO = new SubQuestionDTO();
        context.storeMappedInstance( sq, subQuestionDTO );

        subQuestionDTO.setId( sq.getId() );
        subQuestionDTO.setGrade( sq.getGrade() );
        subQuestionDTO.setMode( sq.getMode() );
        subQuestionDTO.setShuffleAnswers( sq.getShuffleAnswers() );
        subQuestionDTO.setSchwierigkeit( sq.getSchwierigkeit() );
        subQuestionDTO.setName( sq.getName() );
        subQuestionDTO.setPluginInfo( sq.getPluginInfo() );
        // Answers are mapped before the parent here; each answer's own parent mapping can find
        // this DTO because it is already registered.
        subQuestionDTO.setAnswers( answerListToAnswerDTOList( sq.getAnswers(), context ) );
        subQuestionDTO.setMaxima( sq.getMaxima() );
        // The parent goes through the mapDto overload matching the declared type of getParent.
        subQuestionDTO.setParent( mapDto( sq.getParent(), context ) );

        return subQuestionDTO;
    }

    @Override
    public AnswerDTO mapDto(Answer a, CycleAvoidingMappingContext context) {
        // Answers are looked up under AnswerDTO.class; a null answer with nothing recorded gives
        // null.
        AnswerDTO answerDTO = context.getMappedInstance( a, AnswerDTO.class );
        if ( answerDTO != null ) {
            return answerDTO;
        }
        if ( a == null ) {
            return null;
        }

        answerDTO = new AnswerDTO();
        context.storeMappedInstance( a, answerDTO );

        answerDTO.setCheck( a.isCheck() );
        answerDTO.setId( a.getId() );
        // This DTO is already recorded, so a parent whose mapping reaches this answer again
        // through its answer list gets this object back.
        answerDTO.setParent( mapDto( a.getParent(), context ) );
        answerDTO.setFraction( a.getFraction() );
        answerDTO.setFormat( a.getFormat() );
        answerDTO.setText( a.getText() );
        answerDTO.setFeedback( a.getFeedback() );
        answerDTO.setTolerance( a.getTolerance() );
        answerDTO.setEinheit( a.getEinheit() );
        answerDTO.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answerDTO.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answerDTO.setMaxima( a.getMaxima() );
        answerDTO.setAnswer( a.getAnswer() );

        return answerDTO;
    }

    @Override
    public MoodleTextDTO mapDto(MoodleText t, CycleAvoidingMappingContext context) {
        // Texts are looked up under MoodleTextDTO.class.
        MoodleTextDTO moodleTextDTO = context.getMappedInstance( t, MoodleTextDTO.class );
        if ( moodleTextDTO != null ) {
            return moodleTextDTO;
        }
        if ( t == null ) {
            return null;
        }

        moodleTextDTO = new MoodleTextDTO();
        context.storeMappedInstance( t, moodleTextDTO );

        moodleTextDTO.setId( t.getId() );
        // The parent is mapped before the files here, the reverse of the entity direction; in both
        // directions this text is already recorded when either is mapped.
        moodleTextDTO.setParent( mapDto( t.getParent(), context ) );
        moodleTextDTO.setFiles( moodleFileListToMoodleFileDTOList( t.getFiles(), context ) );
        moodleTextDTO.setFormat( t.getFormat() );
        moodleTextDTO.setText( t.getText() );
        moodleTextDTO.setQuestionText( t.getQuestionText() );

        return moodleTextDTO;
    }

    @Override
    public MoodleFileDTO mapDto(MoodleFile f, CycleAvoidingMappingContext context) {
        // Files are looked up under MoodleFileDTO.class.
        MoodleFileDTO moodleFileDTO = context.getMappedInstance( f, MoodleFileDTO.class );
        if ( moodleFileDTO != null ) {
            return moodleFileDTO;
        }
        if ( f == null ) {
            return null;
        }

        moodleFileDTO = new MoodleFileDTO();
        context.storeMappedInstance( f, moodleFileDTO );

        // md5, extension and content are lifted from the file's image into flat DTO fields by
        // null-tolerant helpers. For example, a file whose image has md5 "a1" and extension "png"
        // gives a DTO with md5 "a1" and extension "png"; a file without an image gives null for
        // all three.
        moodleFileDTO.setMd5( fImageMd5( f ) );
        moodleFileDTO.setExtension( fImageExtension( f ) );
        moodleFileDTO.setInhalt( fImageInhalt( f ) );
        moodleFileDTO.setId( f.getId() );
        moodleFileDTO.setParent( mapDto( f.getParent(), context ) );
        // The whole image is also copied into a nested ImageDTO, so the DTO carries the image data
        // both flat and nested.
        moodleFileDTO.setImage( imageToImageDTO( f.getImage(), context ) );
        moodleFileDTO.setTagWidth( f.getTagWidth() );
        moodleFileDTO.setBreite( f.getBreite() );
        moodleFileDTO.setTagHeight( f.getTagHeight() );
        moodleFileDTO.setTagAlt( f.getTagAlt() );
        moodleFileDTO.setTagTitle( f.getTagTitle() );
        moodleFileDTO.setTagStyle( f.getTagStyle() );
        moodleFileDTO.setFilename( f.getFilename() );

        return moodleFileDTO;
    }

    @Override
    public DatasetDefinitionDTO mapDto(MoodleDatasetDefinition ds, CycleAvoidingMappingContext context) {
        // Definitions are looked up under DatasetDefinitionDTO.class.
        DatasetDefinitionDTO datasetDefinitionDTO = context.getMappedInstance( ds, DatasetDefinitionDTO.class );
        if ( datasetDefinitionDTO != null ) {
            return datasetDefinitionDTO;
        }
        if ( ds == null ) {
            return null;
        }

        datasetDefinitionDTO = new DatasetDefinitionDTO();
        context.storeMappedInstance( ds, datasetDefinitionDTO );

        datasetDefinitionDTO.setId( ds.getId() );
        // The parent is mapped here, so a definition reached from its parent's list points to the
        // DTO already recorded for that parent.
        datasetDefinitionDTO.setParent( mapDto( ds.getParent(), context ) );
        datasetDefinitionDTO.setStatus( ds.getStatus() );
        datasetDefinitionDTO.setName( ds.getName() );
        datasetDefinitionDTO.setType( ds.getType() );
        datasetDefinitionDTO.setEinheit( ds.getEinheit() );
        datasetDefinitionDTO.setDistribution( ds.getDistribution() );
        datasetDefinitionDTO.setMinimum( ds.getMinimum() );
        datasetDefinitionDTO.setMaximum( ds.getMaximum() );
        datasetDefinitionDTO.setDecimals( ds.getDecimals() );
        datasetDefinitionDTO.setItemcount( ds.getItemcount() );
        datasetDefinitionDTO.setZahlenbereich( ds.getZahlenbereich() );
        datasetDefinitionDTO.setZiffern( ds.getZiffern() );
        // Items are passed straight to the setter; the item vector is not read in this direction.
        datasetDefinitionDTO.setItems( ds.getItems() );

        return datasetDefinitionDTO;
    }

    /**
     * The lookup passes the raw List class as the target type, so the returned list is assigned to
     * the element type of this helper without a runtime check of its elements.
     */
    protected List<MoodleDatasetDefinition> datasetDefinitionDTOListToMoodleDatasetDefinitionList(List<DatasetDefinitionDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleDatasetDefinition> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        // The new list is sized to the source and registered before any element is mapped, so an
        // element whose mapping reaches this same source list gets this partly filled list. For
        // example, a list of three DTOs gives an ArrayList of three entities in the same order.
        list1 = new ArrayList<MoodleDatasetDefinition>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( DatasetDefinitionDTO datasetDefinitionDTO : list ) {
            list1.add( map( datasetDefinitionDTO, context ) );
        }

        return list1;
    }

    protected List<Answer> answerDTOListToAnswerList(List<AnswerDTO> list, CycleAvoidingMappingContext context) {
        // Same list pattern for answers; each element goes through the Answer overload, so an
        // answer already recorded is reused in place.
        List<Answer> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<Answer>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( AnswerDTO answerDTO : list ) {
            list1.add( map( answerDTO, context ) );
        }

        return list1;
    }

    protected List<SubQuestion> subQuestionDTOListToSubQuestionList(List<SubQuestionDTO> list, CycleAvoidingMappingContext context) {
        // Sub-question lists follow the same pattern, and each element maps its own parent with
        // the shared context.
        List<SubQuestion> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<SubQuestion>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( SubQuestionDTO subQuestionDTO : list ) {
            list1.add( map( subQuestionDTO, context ) );
        }

        return list1;
    }

    protected List<MoodleText> moodleTextDTOListToMoodleTextList(List<MoodleTextDTO> list, CycleAvoidingMappingContext context) {
        // Also used for the hint list, whose result is appended to the Question's existing hints
        // rather than set.
        List<MoodleText> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<MoodleText>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleTextDTO moodleTextDTO : list ) {
            list1.add( map( moodleTextDTO, context ) );
        }

        return list1;
    }

    /**
     * Comments are keyed by QuestionComment.class; only id, message and icon are copied.
     */
    protected QuestionComment questionCommentDTOToQuestionComment(QuestionCommentDTO questionCommentDTO, CycleAvoidingMappingContext context) {
        QuestionComment questionComment = context.getMappedInstance( questionCommentDTO, QuestionComment.class );
        if ( questionComment != null ) {
            return questionComment;
        }
        if ( questionCommentDTO == null ) {
            return null;
        }

        questionComment = new QuestionComment();
        context.storeMappedInstance( questionCommentDTO, questionComment );

        questionComment.setId( questionCommentDTO.getId() );
        questionComment.setMessage( questionCommentDTO.getMessage() );
        questionComment.setIcon( questionCommentDTO.getIcon() );

        return questionComment;
    }

    /**
     * File lists keep the source order and size; each file brings its image and parent through the
     * shared context.
     */
    protected List<MoodleFile> moodleFileDTOListToMoodleFileList(List<MoodleFileDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleFile> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<MoodleFile>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleFileDTO moodleFileDTO : list ) {
            list1.add( map( moodleFileDTO, context ) );
        }

        return list1;
    }

    /**
     * Entity-to-DTO list helpers mirror the DTO-to-entity ones: lookup, null check, sized
     * ArrayList registered first, then element-wise mapDto in order.
     */
    protected List<DatasetDefinitionDTO> moodleDatasetDefinitionListToDatasetDefinitionDTOList(List<MoodleDatasetDefinition> list, CycleAvoidingMappingContext context) {
        List<DatasetDefinitionDTO> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<DatasetDefinitionDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleDatasetDefinition moodleDatasetDefinition : list ) {
            list1.add( mapDto( moodleDatasetDefinition, context ) );
        }

        return list1;
    }

    /**
     * Each sub-question element maps its answers and parent, which can lead back into lists
     * already registered in the context.
     */
    protected List<SubQuestionDTO> subQuestionListToSubQuestionDTOList(List<SubQuestion> list, CycleAvoidingMappingContext context) {
        List<SubQuestionDTO> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<SubQuestionDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( SubQuestion subQuestion : list ) {
            list1.add( mapDto( subQuestion, context ) );
        }

        return list1;
    }

    /**
     * Text elements are mapped with their parent and files through mapDto.
     */
    protected List<MoodleTextDTO> moodleTextListToMoodleTextDTOList(List<MoodleText> list, CycleAvoidingMappingContext context) {
        List<MoodleTextDTO> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<MoodleTextDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleText moodleText : list ) {
            list1.add( mapDto( moodleText, context ) );
        }

        return list1;
    }

    /**
     * Same three fields as the DTO-to-entity comment helper: id, message and icon.
     */
    protected QuestionCommentDTO questionCommentToQuestionCommentDTO(QuestionComment questionComment, CycleAvoidingMappingContext context) {
        QuestionCommentDTO questionCommentDTO = context.getMappedInstance( questionComment, QuestionCommentDTO.class );
        if ( questionCommentDTO != null ) {
            return questionCommentDTO;
        }
        if ( questionComment == null ) {
            return null;
        }

        questionCommentDTO = new QuestionCommentDTO();
        context.storeMappedInstance( questionComment, questionCommentDTO );

        questionCommentDTO.setId( questionComment.getId() );
        questionCommentDTO.setMessage( questionComment.getMessage() );
        questionCommentDTO.setIcon( questionComment.getIcon() );

        return questionCommentDTO;
    }

    /**
     * Each answer element is mapped through mapDto, so answers already recorded during this
     * conversion are reused.
     */
    protected List<AnswerDTO> answerListToAnswerDTOList(List<Answer> list, CycleAvoidingMappingContext context) {
        List<AnswerDTO> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<AnswerDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( Answer answer : list ) {
            list1.add( mapDto( answer, context ) );
        }

        return list1;
    }

    /**
     * Each file element gets both the flat image fields and a nested ImageDTO from mapDto.
     */
    protected List<MoodleFileDTO> moodleFileListToMoodleFileDTOList(List<MoodleFile> list, CycleAvoidingMappingContext context) {
        List<MoodleFileDTO> list1 = context.getMappedInstance( list, List.class );
        if ( list1 != null ) {
            return list1;
        }
        if ( list == null ) {
            return null;
        }

        list1 = new ArrayList<MoodleFileDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleFile moodleFile : list ) {
            list1.add( mapDto( moodleFile, context ) );
        }

        return list1;
    }

    /**
     * Walks file, then image, then md5, returning null at the first missing link; it does not
     * touch the context.
     */
    private String fImageMd5(MoodleFile moodleFile) {
        if ( moodleFile == null ) {
            return null;
        }
        Image image = moodleFile.getImage();
        if ( image == null ) {
            return null;
        }
        String md5 = image.getMd5();
        if ( md5 == null ) {
            return null;
        }
        return md5;
    }

    /**
     * Same null-tolerant walk as for md5, ending at the image's extension.
     */
    private String fImageExtension(MoodleFile moodleFile) {
        if ( moodleFile == null ) {
            return null;
        }
        Image image = moodleFile.getImage();
        if ( image == null ) {
            return null;
        }
        String extension = image.getExtension();
        if ( extension == null ) {
            return null;
        }
        return extension;
    }

    /**
     * Same null-tolerant walk, ending at the image's content field.
     */
    private String fImageInhalt(MoodleFile moodleFile) {
        if ( moodleFile == null ) {
            return null;
        }
        Image image = moodleFile.getImage();
        if ( image == null ) {
            return null;
        }
        String inhalt = image.getInhalt();
        if ( inhalt == null ) {
            return null;
        }
        return inhalt;
    }

    /**
     * Converts the file's image with the usual lookup-then-register pattern under ImageDTO.class,
     * so an image shared by several files can be found in the context after its first conversion.
     */
    protected ImageDTO imageToImageDTO(Image image, CycleAvoidingMappingContext context) {
        ImageDTO imageDTO = context.getMappedInstance( image, ImageDTO.class );
        if ( imageDTO != null ) {
            return imageDTO;
        }
        if ( image == null ) {
            return null;
        }

        imageDTO = new ImageDTO();
        context.storeMappedInstance( image, imageDTO );

        imageDTO.setMd5( image.getMd5() );
        imageDTO.setIdUser( image.getIdUser() );
        imageDTO.setInhalt( image.getInhalt() );
        imageDTO.setExtension( image.getExtension() );
        imageDTO.setJavascript( image.getJavascript() );

        return imageDTO;
    }
}
